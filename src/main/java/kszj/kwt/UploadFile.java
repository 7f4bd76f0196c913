/*
 * Uploads one local file to the server as a multipart POST on a background task, with a
 * non-cancelable spinner shown meanwhile. The layout, image or plain file, is chosen from the
 * file's extension. The file's name in extra "filename" gives the file to send. When a friend id
 * is given, the stored file is shared with that friend and a broadcast asks the app's service to
 * notify them. In webupload mode the stored path goes back to the caller. errorMessage carries the
 * server's last message to the failure toast.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import kszj.tools.FormFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads one local file, given as the path in extra "filename", the way UpLoad2.asyncUpload
 * does. With "friendid" the uploaded file is then sent to that friend; with "webupload"=1 the
 * screen was started for a result and returns the stored file's path as "filepath".
 */
public class UploadFile extends MyActivity {
	private String filename;
	private int friendid = -1;
	private int webupload = 0;
	/**
	 * Written by upload and sendFileToFriend on the background thread and shown by onPostExecute.
	 */
	private String errorMessage = "";
	private ProgressDialog pdialog;

	@Override
	public void onCreate() {
		Intent it = getIntent();
		filename = it.getStringExtra("filename");
		friendid = it.getIntExtra("friendid", -1);
		webupload = it.getIntExtra("webupload", 0);
		String name = filename == null ? "" : new File(filename).getName();
		Button upload;
		// A null filename gives an empty name, which is not an image, so the file layout is used.
		if (isImage(name)) {
			setContentView(R.layout.uploadimage);
			((TextView) findViewById(R.id.imagename)).setText(name);
			upload = (Button) findViewById(R.id.uploadImagebutton);
		} else {
			setContentView(R.layout.uploadfile);
			((TextView) findViewById(R.id.text_selectfile)).setText(name);
			upload = (Button) findViewById(R.id.uploadfilebutton);
		}
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is checked again at click time because the file can vanish after the
				// screen opens.
				if (filename == null || !new File(filename).isFile()) {
					Toast.makeText(UploadFile.this, "文件不存在！", Toast.LENGTH_SHORT).show();
					return;
				}
				asyncUpload(new File(filename));
			}
		});
	}

	/**
	 * The comparison ignores case, so "A.JPG" counts as an image.
	 */
	public static boolean isImage(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
				|| n.endsWith(".bmp") || n.endsWith(".gif");
	}

	public void asyncUpload(final File file) {
		AsyncTask<Void, Void, JSONObject> mytask = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				pdialog = new ProgressDialog(UploadFile.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setMessage("正在上传...");
				pdialog.setCancelable(false);
				pdialog.show();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				// A failed share turns the whole result into a failure even though the file was
				// uploaded.
				JSONObject stored = upload(file);
				if (stored != null && friendid != -1
						&& !sendFileToFriend(stored.optInt("id"), friendid)) {
					return null;
				}
				return stored;
			}

			@Override
			protected void onPostExecute(JSONObject stored) {
				pdialog.dismiss();
				if (stored == null) {
					Toast.makeText(UploadFile.this, "文件上传失败！" + errorMessage,
							Toast.LENGTH_LONG).show();
					return;
				}
				if (friendid != -1) {
					// TService tells the friend over the socket ("给您发送了文件").
					Intent intent = new Intent("kszj.kwt.location");
					// The broadcast is limited to this app's package; type 11 and destid tell the
					// receiver whom to notify.
					intent.putExtra("TStype", (short) 11);
					intent.putExtra("destid", friendid);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
				Toast.makeText(UploadFile.this, "文件上传成功！", Toast.LENGTH_LONG).show();
				// The path is stored in this screen's own intent and returned with result code 0,
				// which CamActivity reads.
				if (webupload == 1) {
					getIntent().putExtra("filepath", stored.optString("path"));
					setResult(0, getIntent());
				}
				finish();
			}
		};
		mytask.execute();
	}

	/** Posts the file as multipart part "upload"; returns the reply's stored file (id, path). */
	public JSONObject upload(File file) {
		try {
			String BOUNDARY = UUID.randomUUID().toString();
			// The body is: a boundary line, the part headers, a blank line, the raw bytes, CRLF,
			// then the boundary followed by "--" to close the form.
			String PREFIX = "--", LINEND = "\r\n";
			HttpURLConnection conn = (HttpURLConnection) new URL(Login.newurl
					+ "uploadfile?").openConnection();
			String cookie = "";
			// The login cookies are joined as "name=value;" pairs so the server sees the logged-in
			// session.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				cookie += KWTApp.cookies.get(i).getName() + "="
						+ KWTApp.cookies.get(i).getValue() + ";";
			}
			conn.setRequestProperty("Cookie", cookie);
			conn.setReadTimeout(50000);
			conn.setConnectTimeout(10 * 60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
					+ BOUNDARY);
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			FormFile formfile = new FormFile(file.getName(), file, "upload",
					"application/octet-stream");
			StringBuilder sb1 = new StringBuilder();
			sb1.append(PREFIX).append(BOUNDARY).append(LINEND);
			sb1.append("Content-Disposition: form-data; name=\"upload\"; filename=\""
					+ formfile.getFilname() + "\"" + LINEND);
			sb1.append("Content-Type: application/octet-stream; charset=UTF-8" + LINEND);
			sb1.append(LINEND);
			outStream.write(sb1.toString().getBytes("UTF-8"));
			InputStream is = formfile.getInStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			is.close();
			outStream.write(LINEND.getBytes());
			outStream.write((PREFIX + BOUNDARY + PREFIX + LINEND).getBytes());
			outStream.flush();
			// Any status other than 200 counts as failure, without reading the body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			String str = new String(readAll(in), "UTF-8");
			in.close();
			conn.disconnect();
			JSONObject jb = new JSONObject(str);
			// The reply must hold errorMessage and errorCode; if either is missing, getString or
			// getInt throws and the method returns null.
			errorMessage = jb.getString("errorMessage");
			if (jb.getInt("errorCode") == 0) {
				// Only errorCode 0 yields the "result" object; onPostExecute reads "path" from it,
				// and the share step reads "id".
				return jb.getJSONObject("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Shares the uploaded file with the friend, as UpLoad2.sendFileToFriends does. */
	public boolean sendFileToFriend(int fileid, int fid) {
		try {
			HttpPost httpPost = new HttpPost("http://portal.example/SysSet/PhoneFun.aspx?TypeID=3"
					+ "&fileID=" + fileid + "&UserLst=" + fid);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// The same session cookies are copied into this client's cookie store.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			JSONObject jb = new JSONObject(EntityUtils.toString(response.getEntity()));
			errorMessage = jb.getString("errorMessage");
			// Only errorCode 0 counts as shared; any exception also gives false.
			return jb.getInt("errorCode") == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the stream to its end into memory; the caller closes it.
	 */
	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = in.read(b)) != -1) {
			bos.write(b, 0, n);
		}
		return bos.toByteArray();
	}
}
