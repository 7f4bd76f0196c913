/*
 * Shows the user's file list fetched from the server in two tabs (own files and received files),
 * pages it 20 at a time through a footer view, and filters the loaded rows locally by keyword. New
 * content comes from the gallery or the camera, is cropped to a small square JPEG and sent as a
 * multipart POST. Tapping a row offers view, forward or download: downloads stream to the
 * MyDownload folder with a progress dialog, then are opened in another app or encrypted in place,
 * and the file's creator is notified by SMS. Most state lives in fields shared between UI
 * callbacks and background tasks: ismyself picks the tab, per-tab page and scroll fields drive
 * paging, and isStop, ispushdown and downloadsize tie the cancel buttons to the transfer loops.
 * onCreate must run setTopMenu and setSearchHeader before the first list fetch, because
 * setListView uses the footer and search field they create.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.communication.FriendSearchAndSend;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.list.custom.XListView;
import com.zenretec.version.AutoUpdate;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kszj.tools.DecryptFile;
import kszj.tools.FileAdapter;
import kszj.tools.FileInfo;
import kszj.tools.FormFile;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pull-to-refresh listener for the XListView: onRefresh reloads the current tab from page 0, while
 * onLoadMore only stops the spinners because pull-up loading is disabled and paging goes through
 * the footer click.
 */
public class UpLoad2 extends MyActivity implements
		XListView.IXListViewListener {
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult: REQUEST_SENDFILE
	 * returns chosen friend ids from the forward screen, REQUEST_UPLOAD_TAKPIC the camera shot,
	 * ACTIVITYRESULT_PICS the gallery pick and ACTIVITYRESULT_CUTIMG the cropped bitmap.
	 */
	public static final int REQUEST_DEFAULT = 0;
	public static final int REQUEST_SENDFILE = 1;
	public static final int REQUEST_UPLOAD_TAKPIC = 2;
	private static final int ACTIVITYRESULT_CUTIMG = 3;
	private static final int ACTIVITYRESULT_PICS = 4;

	/**
	 * Reassigned on each camera choice to the SD path plus "/KWT/IMGY.jpg" before a dated name is
	 * built from it, so earlier values never accumulate.
	 */
	private String SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "IMG.jpg";
	/**
	 * Path of the camera output or of the last cropped JPEG; the camera branch of onActivityResult
	 * reads it, so it must be set before the camera starts.
	 */
	private String lastuploadfilename = "";
	private XListView listView;
	private String issuccess;
	/**
	 * Bytes written to the upload stream so far; reset in onPreExecute and by the cancel button.
	 */
	private int uploadsize = 0;
	private Button canclebt;
	private FileAdapter fa; // 声明FileAdapter类对象-也是自定义的一个适配器
	/**
	 * Own files, replaced when page 0 arrives and extended by each later page, so it holds every
	 * page loaded since the last reload.
	 */
	private ArrayList<HashMap<String, Object>> myfiles; // 列表要显示的数据
	/**
	 * Received files, kept the same way as myfiles but with its own page index and scroll
	 * position.
	 */
	private ArrayList<HashMap<String, Object>> receivefiles; // 列表要显示的数据
	private ArrayList<HashMap<String, Object>> uploadfiles; // 列表要显示的数据
	private ArrayList<HashMap<String, Object>> nowfiles; // 列表要显示的数据
	/**
	 * Rows of the current tab whose name contains the keyword; rebuilt on every search and holding
	 * the same map objects as the tab list.
	 */
	private ArrayList<HashMap<String, Object>> searchDatas = new ArrayList<HashMap<String, Object>>();
	/**
	 * While true, setListView and row clicks use searchDatas instead of the tab list.
	 */
	private boolean issearch = false;
	private TextView endpage;
	private EditText keywordsedittex;
	private AlertDialog downloadDialog;
	/**
	 * Full path of the most recent download target; onResume and the openFile failure paths delete
	 * this file when isdelete is set.
	 */
	private String lastfilename;
	/**
	 * True for the view action and false for download and forward; it decides whether a finished
	 * download is opened (and later removed) or kept.
	 */
	private boolean isdelete = false;
	/**
	 * Running byte count of the current download, written by the reading code and read by the
	 * progress handler messages.
	 */
	private int downloadsize;
	private ArrayList<FileInfo> filelist = null;
	private String fileDownUrl;
	private Thread downLoadThread; // 下载线程
	/**
	 * Cancel flag polled by the download and upload loops; set by the dialog cancel buttons and
	 * after a finished or failed transfer.
	 */
	private boolean isStop = false;
	private ProgressBar mProgress;
	/**
	 * Horizontal progress dialog for downloads; the handler and asyncDownLoad update it.
	 */
	private ProgressDialog prodialog; // 定义一个进度条Dialog
	/**
	 * Spinner shown while the list is fetched or a file is forwarded; showProDialog replaces it
	 * each time.
	 */
	private ProgressDialog pdialog; // 定义一个进度条Dialog
	/**
	 * Progress dialog for uploads, sized to the file length in bytes.
	 */
	private ProgressDialog uploadpdialog; // 定义一个进度条Dialog
	private String savePath;
	private String saveFileName;
	/**
	 * Content-Length of the current download; handler message 3 copies it into the progress
	 * maximum.
	 */
	private int filesize;
	private TextView filenametext;
	private TextView fileprogresstext;
	/**
	 * 1 selects the own-files tab and 0 the received tab; getFileList sends isSelf "false" for 1
	 * and "true" for 0.
	 */
	private int ismyself = 1;
	private int isrefresh = 0;
	private TextView firstpage;
	private TextView lastpage;
	private TextView nextpage;
	private TextView nowpage;
	/**
	 * Matches the hard-coded pageSize of 20 in getFileList; the footer appears once a list holds
	 * more than 19 rows.
	 */
	private static int pagesize = 20;
	private int totalpage;
	/**
	 * Set only by the cancel buttons; a download that ends with it set is neither opened nor
	 * reported as successful.
	 */
	private boolean ispushdown = false;

	private String errorMessage = "";
	/**
	 * Next page to request for each tab; 0 means the result replaces the list instead of being
	 * appended.
	 */
	private int myfileindexpage = 0;
	private int sendfileindexpage = 0;
	/**
	 * First visible row saved before loading another page, restored by setListView so the list
	 * stays where the user was.
	 */
	private int mynowplace = 0;
	private int sendplace = 0;
	/**
	 * Footer inflated in setTopMenu; clicking it requests the next page of the current tab.
	 */
	private View foot;

	// 更新下载进度对话框
	private Handler handler = new Handler() {
		// Runs on the main thread; download code posts what 3 to set the bar's maximum to
		// filesize, 1 to show downloadsize and 2 when reading has ended.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Thread.currentThread().interrupt();
				break;
			case 1:
				// Progress is applied only while the handling thread has no interrupt pending.
				if (!Thread.currentThread().isInterrupted()) {
					Log.v("KWT", "下载进度：" + downloadsize);
					prodialog.setProgress(downloadsize);
				}
				break;
			case 2:
				prodialog.setProgress(prodialog.getMax() - 1);
				break;
			case 3:
				// Sent before the read loop starts, so the bar's range is the server's content
				// length rather than the size shown in the list.
				prodialog.setMax(filesize);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Dismisses the list spinner so it doesn't outlive the window, and clears the field so later
	 * onPostExecute null checks skip it.
	 */
	@Override
	protected void onDestroy() {
		if (pdialog != null) {
			pdialog.cancel();
			pdialog.dismiss();
			pdialog = null;
		}
		super.onDestroy();

	}

	/**
	 * Branches on the request code; every branch except crop needs RESULT_OK, and crop only needs
	 * a non-null intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DEFAULT) {
			if (resultCode == RESULT_OK) {
				// Resolves the returned content Uri through the media provider and takes the file
				// path from the "_data" column of its first row.
				Uri uriVideo = data.getData();
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(uriVideo, null, null, null, null);
				// An empty cursor means nothing was recorded, so an error dialog is shown instead
				// of starting UploadFile.
				if (cursor.moveToNext()) {
					String strVideoPath = cursor.getString(cursor
							.getColumnIndex("_data"));
					Toast.makeText(UpLoad2.this, strVideoPath,
							Toast.LENGTH_SHORT).show();
					Bundle bundle = new Bundle();
					bundle.putString("filename", strVideoPath);
					Intent intent = new Intent(this, UploadFile.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Dialog alertDialog = new AlertDialog.Builder(UpLoad2.this)
							.setTitle("").setMessage("对不起录制失败请重新录像！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									dialog.dismiss();
									// 点击“确定”后的操作

								}
							}).create();
					alertDialog.show();

				}
			}
		} else if (requestCode == REQUEST_SENDFILE) {
			if (resultCode == RESULT_OK) {
				String friendsid = data.getStringExtra("friendsid");
				String filename = data.getStringExtra("filename");
				// An empty or missing friend list returns without any request.
				if (friendsid == null || friendsid.length() == 0) {

					return;
				}
				// A missing "fileid" extra becomes -1 and is still sent as the string "-1".
				int fileid = data.getIntExtra("fileid", -1);
				asyncSendtoFriendsFile(fileid + "", friendsid, filename);
			}
		} else

		if (requestCode == ACTIVITYRESULT_PICS) {
			// The gallery returns null data when the pick is abandoned, so the crop only starts
			// for a real Uri.
			if (resultCode == RESULT_OK && data != null) {
				Uri muri = data.getData();
				startPicCut(muri);
			}
		} else if (requestCode == REQUEST_UPLOAD_TAKPIC) {
			if (resultCode == RESULT_OK) {
				File picpath = new File(lastuploadfilename);
				if (picpath != null) {
					// A zero-length file means the camera wrote nothing to the path given in
					// EXTRA_OUTPUT, so no crop is started.
					if (picpath.length() > 0) {
						Uri muri = Uri.fromFile(picpath);
						startPicCut(muri);
					}
				}
			}
		} else if (requestCode == ACTIVITYRESULT_CUTIMG) {
			// The crop screen returns null data when cancelled; otherwise the bitmap sits in the
			// extras.
			if (data != null) {
				SaveBitMap(data);
			}
		}
	}

	/**
	 * Asks a crop screen for a 1:1 crop scaled to 150 by 150 pixels; return-data makes the result
	 * come back as a bitmap in the "data" extra, which SaveBitMap reads.
	 */
	public void startPicCut(Uri uri) {
		Intent intentCarema = new Intent("com.android.camera.action.CROP");
		intentCarema.setDataAndType(uri, "image/*");
		intentCarema.putExtra("crop", true);
		intentCarema.putExtra("aspectX", 1);
		intentCarema.putExtra("aspectY", 1);

		intentCarema.putExtra("outputX", 150);
		intentCarema.putExtra("outputY", 150);
		intentCarema.putExtra("return-data", true);
		startActivityForResult(intentCarema, ACTIVITYRESULT_CUTIMG);
	}

	/**
	 * Writes the cropped bitmap as a JPEG under KWT/cutpics on external storage and uploads it.
	 */
	private void SaveBitMap(Intent picData) {
		Bundle bundle = picData.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			String filepath = Environment.getExternalStorageDirectory()
					+ "/KWT/";
			// File.mkdir creates one level only, so the KWT folder is made before cutpics.
			File dir = new File(filepath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			dir = new File(filepath + "cutpics/");
			if (!dir.exists()) {
				dir.mkdir();
			}
			// Name uses a 12-hour clock without a year: 14:15:30 on 5 March gives
			// "0305021530_img.jpg", and two crops within one second share a name and overwrite
			// each other.
			String date = (new SimpleDateFormat("MMddhhmmss"))
					.format(new Date());
			lastuploadfilename = filepath + "cutpics/" + date + "_img.jpg";
			File picpath = new File(lastuploadfilename);
			BufferedOutputStream bos;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(picpath));
				photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The upload uses the file's own name; its success reloads the current tab from page
			// 0.
			asyncUpload(picpath, picpath.getName());
		}

	}

	/**
	 * Returning from the viewer app lands here, so a file opened through the view action is
	 * deleted once it has been shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (isdelete && lastfilename != null && lastfilename.length() > 0) {
			File file = new File(lastfilename);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Builds the screen: initialises the lists, wires tabs, footer and search, then loads page 0
	 * of the own-files tab since ismyself starts at 1.
	 */
	@Override
	public void onCreate() {

		setContentView(R.layout.upload);
		try {

			isdelete = false;
			myfiles = new ArrayList<HashMap<String, Object>>();
			receivefiles = new ArrayList<HashMap<String, Object>>();
			setTopMenu();
			setSearchHeader();

			uploadfiles = new ArrayList<HashMap<String, Object>>();
			listView = (XListView) findViewById(R.id.list);

			// setOnClickListener keeps one listener, so this one replaces the listener setTopMenu
			// set on the same button; both show the storage warning or the upload menu.
			Button up_load = (Button) findViewById(R.id.up_load);

			up_load.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String state = Environment
							.getExternalStorageState(); // 判断手机SD卡状态
					if (!state.equals(Environment.MEDIA_MOUNTED)) {
						Dialog alertDialog = new AlertDialog.Builder(
								UpLoad2.this).setTitle("").setMessage(
								"您的手机未安装SD存储卡！请插上SD后再试！").setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
										dialog.dismiss();
										// 点击“确定”后的操作

									}
								}).create();
						alertDialog.show();
					} else {
						selectUpLoad2();
					}

				}
			});

			// First fetch; myfileindexpage is 0, so the result replaces myfiles.
			asyncGetFileList();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Loads one page of the current tab in the background; the spinner is shown before execute and
	 * dismissed in onPostExecute on the main thread.
	 */
	public void asyncGetFileList() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// Page 0 replaces the tab list and later pages append, so after the footer is
				// clicked twice the list holds pages 0 to 2.
				if (result != null && result.size() > 0) {
					if (ismyself == 0) {
						if (sendfileindexpage == 0) {
							receivefiles = result;
						} else {
							receivefiles.addAll(result);
						}

					} else {
						if (myfileindexpage == 0) {
							myfiles = result;
						} else {
							myfiles.addAll(result);
						}

					}
					setListView();
				} else {
					setListView();

					Toast.makeText(UpLoad2.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				}
			}

			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				ArrayList<HashMap<String, Object>> result = getFileList();
				return result;
			}
		};
		showProDialog("正在获取文件列表请稍后...");
		mytask.execute();
	}

	/**
	 * Runs on the background thread: posts isSelf, page and pageSize to the "UserFiles" endpoint
	 * with the session cookies and turns the JSON result array into one map per file.
	 */
	public ArrayList<HashMap<String, Object>> getFileList() {
		// Without a network it returns null without touching errorMessage, so the caller's toast
		// repeats the previous message.
		if (!checkNetworkInfo(this)) {
			return null;
		}

		ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

		String pageindex;
		String isSelf;
		// The page index sent depends on the active tab, so each tab pages independently.
		if (ismyself == 0) {
			pageindex = sendfileindexpage + "";
			isSelf = "true";
		} else {
			pageindex = myfileindexpage + "";
			isSelf = "false";
		}
		try {
			System.out.println("获取列表：" + pageindex);

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("isSelf", isSelf));
			params.add(new BasicNameValuePair("page", pageindex));
			params.add(new BasicNameValuePair("pageSize", "20"));
			HttpPost httpPost = new HttpPost(Login.newurl + "UserFiles?");
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params,
					"UTF-8");
			httpPost.setEntity(formEntity);
			HttpClient httpclient = AppList.getNewHttpClient();
			// Copies each stored session cookie into the client's cookie store so the request is
			// made as the logged-in user.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient)
						.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			System.out.println(status_code + "  " + str);

			JSONArray ja = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			// A non-zero errorCode returns null with the server's errorMessage; an empty result
			// array returns null with a "no data" message.
			if (error == 0) {
				JSONArray jArr = jb.getJSONArray("result");
				if (jArr.length() <= 0) {
					errorMessage = "没有数据";
					return null;
				}
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject job = jArr.getJSONObject(i);
					// The row-click handler reads these keys back; "size" stays a string and is
					// converted later by formSize.
					HashMap<String, Object> fileinfo = new HashMap<String, Object>();
					fileinfo.put("fileid", job.getInt("id"));
					fileinfo.put("filename", job.getString("fileName"));
					fileinfo.put("path", job.getString("path"));
					fileinfo.put("fileType", job.getInt("fileType"));
					fileinfo.put("size", job.getString("size"));
					fileinfo.put("createUser", job.getInt("createUser"));
					fileinfo.put("createUsername",
							job.getString("createUsername"));
					fileinfo.put("createTime", job.getString("createTime"));
					fileinfo.put("canopen", job.getInt("canopen"));

					datas.add(fileinfo);
				}
				return datas;
			} else {
				return null;

			}
		} catch (Exception e) {
			System.out.println("getFilelist error happened  ");
			e.printStackTrace();
			errorMessage = "请求异常";
			return null;

		}
	}

	/**
	 * Downloads a file by form-posting its id to the "media" endpoint and streaming the body in 8
	 * KB chunks, pausing 50 ms per chunk and sending progress messages. When done it either opens
	 * the file or encrypts it in place and shows a success dialog.
	 */
	public void DownLoad(String id, String filename, String size,
			String createUser) {
		HttpClient httpclient = null;
		File defaultDir = Environment.getExternalStorageDirectory();
		String dir = defaultDir.getAbsolutePath() + File.separator + "KWT/";
		String path = defaultDir.getAbsolutePath() + File.separator
				+ "KWT/MyDownload" + File.separator;

		File fdir = new File(dir);
		if (!fdir.exists()) {
			fdir.mkdir();
		}

		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}
		// localName keeps only the last path segment of the server name, so the file always lands
		// inside MyDownload.
		String newFilename = path + localName(filename);

		File file = new File(newFilename);
		// Recorded before the transfer so onResume and openFile can remove the file later.
		lastfilename = newFilename;
		if (file.exists()) {
			file.delete();
		}

		// Any exception other than FileNotFoundException is printed and the request is issued
		// again, so the loop repeats until isStop is set.
		while (!isStop) {
			try {

				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("id", id));
				HttpPost httpPost = new HttpPost(Login.newurl + "media?");
				Log.v("KWT", "downloadurl:" + Login.newurl + "media?" + id);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						params1, "UTF-8");
				httpPost.setEntity(formEntity);
				httpclient = AppList.getNewHttpClient();

				for (int i = 0; i < KWTApp.cookies.size(); i++) {
					((AbstractHttpClient) httpclient)
							.getCookieStore().addCookie(KWTApp.cookies.get(i));
				}
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity entity1 = response.getEntity();
				int status_code = response.getStatusLine().getStatusCode();
				System.out.println(status_code + "  ");
				InputStream in = response.getEntity().getContent();
				// Any status other than 200 shows a failure toast and sets isStop, ending the
				// retry loop.
				if (status_code == 200) {
					byte buffer[] = new byte[8192];
					OutputStream os = new FileOutputStream(newFilename);
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						os.write(buffer, 0, len);
						downloadsize += len;
						if (isStop) {

							return;
						}
						try {

							Thread.sleep(50);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}
						// size is the byte count from formSize; with "2048", progress messages are
						// sent only while fewer than 2048 bytes have arrived.
						if (downloadsize < Integer.parseInt(size)) {
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}
						System.out.println("已完成：" + downloadsize);
					}

					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
					prodialog.cancel();
					prodialog.dismiss();
					downloadsize = 0;
					os.close();
					in.close();
					// Setting isStop after a completed transfer ends the outer retry loop.
					isStop = true;
					if (isdelete) {
						openFile(newFilename, createUser, filename);

					} else {

						// Encrypted copy goes to the same folder with a leading underscore, e.g.
						// "_report.doc", then replaces the plain file under the original name.
						String EncFilename = path + "_" + localName(filename);
						File destfile = new File(EncFilename);
						if (destfile.exists()) {
							destfile.delete();
						}

						ProgressDialog dedialog = new ProgressDialog(this);
						dedialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的样式
						dedialog.setTitle("");// 标题
						dedialog.setMessage("正在加密文件");
						dedialog.setIndeterminate(false);
						dedialog.setCancelable(false);
						DecryptFile.encrypt(newFilename, EncFilename,
								Login.yourname, dedialog);
						file.delete();
						destfile.renameTo(file);
						AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
								this)
								.setTitle("")
								.setMessage("文件下载成功！")
								.setNeutralButton(
										"确定",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												dialog.cancel();
												dialog.dismiss();
											}

										});
						dialogbuilder.create().show();

					}
				} else {
					System.out.println("下载出错");
					Toast toast = Toast
							.makeText(getApplicationContext(), "文件下载失败！\n",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					prodialog.cancel();
					prodialog.dismiss();
					downloadsize = 0;

					isStop = true;

				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(getApplicationContext(),
						"下载失败找不到文件！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}

			catch (Exception e) {

				e.printStackTrace();

			}
		}
	}

	/**
	 * Opens a local file in another app chosen by its extension, then sends the creator a "viewed
	 * your file" notice. Unsupported types and failures show a toast and, for the view action,
	 * delete lastfilename.
	 */
	public void openFile(String newFilename, String createUser, String filename) {
		File filel = new File(newFilename);
		// The extension is the text after the last dot; "a.b.JPG" gives "JPG" (matched ignoring
		// case), and a name with no dot yields the whole name.
		int dex = newFilename.lastIndexOf(".") + 1;
		String type = newFilename.substring(dex);
		try {
			if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png")) {

				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");

				// NEW_TASK lets the viewer run in its own task; the image, text and document
				// branches all use it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(filel);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
				String mes = MyToos.getUserShortName(this) + "查看了您的文件"
						+ filename + "！";
				asyncSendPTSMSToCreater(mes, createUser);
			} else if (type.equalsIgnoreCase("txt")) {

				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(filel);
				intent.setDataAndType(uri, "text/plain");
				startActivity(intent);
				String mes = MyToos.getUserShortName(this) + "查看了您的文件"
						+ filename + "！";
				asyncSendPTSMSToCreater(mes, createUser);
			} else if (type.equalsIgnoreCase("doc")
					|| type.equalsIgnoreCase("docx")) {
				try {

					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.fromFile(filel);
					intent.setDataAndType(uri, "application/msword");
					startActivity(intent);
					String mes = MyToos.getUserShortName(this) + "查看了您的文件"
							+ filename + "！";
					asyncSendPTSMSToCreater(mes, createUser);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "对不起您的手机没有安装Documents to go",
							Toast.LENGTH_SHORT).show();
					// Failing to start a document viewer lands here, and for the view action the
					// downloaded copy is removed at once.
					if (isdelete) {
						File file = new File(lastfilename);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			} else if (type.equalsIgnoreCase("xls")) {

				try {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.fromFile(filel);
					intent.setDataAndType(uri, "application/vnd.ms-excel");
					startActivity(intent);
					String mes = MyToos.getUserShortName(this) + "查看了您的文件"
							+ filename + "！";
					asyncSendPTSMSToCreater(mes, createUser);
				} catch (Exception e) {
					e.printStackTrace();

					Toast.makeText(getApplicationContext(), "对不起您的手机没有安装Documents to go",
							Toast.LENGTH_SHORT).show();
					if (isdelete) {
						File file = new File(lastfilename);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			} else if (type.equalsIgnoreCase("3gp")
					|| type.equalsIgnoreCase("mp4")) {

				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				// Media branches use CLEAR_TOP with the oneshot and configchange extras instead of
				// NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oneshot", 0);
				intent.putExtra("configchange", 0);
				Uri uri = Uri.fromFile(filel);
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);
				String mes = MyToos.getUserShortName(this) + "查看了您的文件"
						+ filename + "！";
				asyncSendPTSMSToCreater(mes, createUser);
			} else if (type.equalsIgnoreCase("mp3")) {

				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oneshot", 0);
				intent.putExtra("configchange", 0);
				Uri uri = Uri.fromFile(filel);
				intent.setDataAndType(uri, "audio/*");
				startActivity(intent);
				String mes = MyToos.getUserShortName(this) + "查看了您的文件"
						+ filename + "！";
				asyncSendPTSMSToCreater(mes, createUser);
			} else {
				// Only jpg, png, txt, doc, docx, xls, 3gp, mp4 and mp3 get an intent; any other
				// type only produces the message.
				Toast.makeText(
						getApplicationContext(),
						"该文件为" + type + "格式，手机无法支持直接打开，请在电脑上下载打开！",
						Toast.LENGTH_SHORT).show();
				if (isdelete) {
					File file = new File(lastfilename);
					if (file.exists()) {
						file.delete();
					}
				}

			}
		} catch (Exception e) {
			// Catches failures to start the viewer, such as no app being able to handle the
			// intent.
			e.printStackTrace();

			Toast.makeText(getApplicationContext(), "对不起您的手机没有打开该文件的应用程序",
					Toast.LENGTH_SHORT).show();
			if (isdelete) {
				File file = new File(lastfilename);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Upload chooser built with a plain AlertDialog; each choice starts a separate screen (file
	 * browser, photo, video) without waiting for a result.
	 */
	public void selectUpLoad() {

		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("请选择上传方式")
				.setItems(new String[] { "本地文件上传", "拍照上传", "录像上传" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								checkSDCard();
								switch (which) {
								case 0:
									Intent it = new Intent(UpLoad2.this,
											frm_openfile.class);

									startActivity(it);
									break;
								case 1:

									// 拍照选择的事件
									Intent intent = new Intent(UpLoad2.this,
											CamActivity.class);

									startActivity(intent);
									break;
								case 2:
									// 录像选择的事件
									Intent recordIntent = new Intent(
											UpLoad2.this, MCamera.class);

									startActivity(recordIntent);

									break;
								}

							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						dialog.dismiss();

					}
				}).create();
		dialog.show();
	}

	/**
	 * Upload menu built with the custom dialog: gallery pick and camera both lead to the crop and
	 * then the upload, video opens the recorder, "refresh" reloads page 0 of the current tab, and
	 * the cancel item has no action.
	 */
	public void selectUpLoad2() {
		checkSDCard();
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("相册选取", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				// ACTION_PICK on the image media store; the picked Uri returns with
				// ACTIVITYRESULT_PICS and goes to the crop.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");

				startActivityForResult(intent, ACTIVITYRESULT_PICS);
			}
		});
		items.add(new DialogItem("拍照上传", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {

				Intent mIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// The KWT folder under the SD path is created first, because the camera writes the
				// full image into it.
				SD_CARD_TEMP_DIR = MyToos.getSDPath() + "/KWT";

				File aFile = new File(SD_CARD_TEMP_DIR);
				if (!aFile.exists()) {

					aFile.mkdir();
				}
				if (!aFile.isDirectory()) {
					aFile.mkdir();
				}
				SD_CARD_TEMP_DIR = SD_CARD_TEMP_DIR + "/IMGY.jpg";

				// lastuploadfilename receives the dated name MyToos.getDatedFName builds from the
				// base path, and the camera branch of onActivityResult reads it back.
				lastuploadfilename = MyToos.getDatedFName(SD_CARD_TEMP_DIR);
				// EXTRA_OUTPUT makes the camera write the full-size image to this file, so the
				// result intent carries no data and the path is taken from the field.
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(lastuploadfilename)));
				startActivityForResult(mIntent, REQUEST_UPLOAD_TAKPIC);
			}
		});

		items.add(new DialogItem("录像上传", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				Intent intent2 = new Intent(UpLoad2.this, MCamera.class);

				startActivity(intent2);
			}
		});

		items.add(new DialogItem("刷新列表", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				reloadFromFirstPage();
			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	}

	/**
	 * Returns true only when external storage is MEDIA_MOUNTED; otherwise it shows a warning
	 * dialog and returns false.
	 */
	public boolean checkSDCard() {
		// 判断手机SD卡状态
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Dialog alertDialog = new AlertDialog.Builder(UpLoad2.this)
					.setTitle("").setMessage("您的手机未安装SD存储卡！请插上SD后再试！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							dialog.dismiss();
							// 点击“确定”后的操作
						}
					}).create();
			alertDialog.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * File.getName drops directory parts, so "docs/a/c.txt" becomes "c.txt"; a bare "." or ".."
	 * becomes "_" or "__" so the name never points at the folder itself or its parent.
	 */
	private static String localName(String filename) {
		String name = new File(filename).getName();
		if (name.equals(".") || name.equals("..")) {
			return name.replace('.', '_');
		}
		return name;
	}

	/**
	 * Rejects only exe, dll and bat extensions, ignoring case; everything else may be downloaded.
	 */
	public boolean checkDownLoadfilename(String name) {
		int dex = name.lastIndexOf(".") + 1;
		String type = name.substring(dex);
		if (type.equalsIgnoreCase("exe") || type.equalsIgnoreCase("dll")
				|| type.equalsIgnoreCase("bat")) {
			return false;
		}
		return true;
	}

	/**
	 * Allows only the extensions openFile knows how to open, so the view action never downloads a
	 * type it can't show.
	 */
	public boolean checkfilename(String name) {
		int dex = name.lastIndexOf(".") + 1;
		String type = name.substring(dex);
		if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png")
				|| type.equalsIgnoreCase("txt") || type.equalsIgnoreCase("doc")
				|| type.equalsIgnoreCase("docx")
				|| type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("3gp")
				|| type.equalsIgnoreCase("mp4") || type.equalsIgnoreCase("mp3")) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the list from scratch: clears the adapter, picks searchDatas or the active tab's
	 * list, re-adds the footer when a full page may follow, restores the tab's scroll position and
	 * rebinds the row click handler.
	 */
	public void setListView() {

		listView.setDivider(getResources().getDrawable(R.drawable.line2)); // 每两条数据之间要显示的边界图片
		listView.setDividerHeight(1); // 每两条数据之间的边界图片高度
		listView.setAdapter(null); // 设置空的适配器元素，以让ListView清空所要显示数据
		listView.setXListViewListener(this);
		// Pull-up loading stays off; the next page comes from the footer click.
		listView.setPullLoadEnable(false);
		try {
			// The footer is removed first so it is never added twice; it comes back only for a
			// non-empty tab list outside search mode.
			listView.removeFooterView(foot);
			if (issearch) {
				if (searchDatas == null || searchDatas.size() == 0) {

					fa = null;
				} else {

					fa = new FileAdapter(UpLoad2.this, searchDatas, listView);

				}
			} else {
				if (ismyself == 0) {
					if (receivefiles == null || receivefiles.size() == 0) {

						fa = null;
					} else {
						fa = new FileAdapter(UpLoad2.this, receivefiles,
								listView);
						// With pagesize 20 the footer shows once the list has 20 or more rows,
						// including after the last page.
						if (receivefiles.size() > pagesize - 1) {
							listView.addFooterView(foot);
						}
					}
				} else {
					if (myfiles == null || myfiles.size() == 0) {

						fa = null;
					} else {
						fa = new FileAdapter(UpLoad2.this, myfiles, listView);
						if (myfiles.size() > pagesize - 1) {
							listView.addFooterView(foot);
						}
					}
				}
			}

			// A null adapter empties the list when the chosen data is empty.
			if (ismyself == 0) {
				listView.setAdapter(fa);
				listView.setSelectionFromTop(sendplace, 0);

			} else {

				listView.setAdapter(fa);
				listView.setSelectionFromTop(mynowplace, 0);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 为每项单击事件绑定监听器

						public void onItemClick(AdapterView<?> parent, // 第一个参数为触发此次选项单击事件的AdapterView
																		// ，在本例中为ListView
								View view, // 视图中被选中的那一项
								int position, // 该项在ListView中的位置，从0开始
								long id) { // 当前选中项的行号，从0开始
							
							HashMap<String, Object> fileinfo;
							if (issearch) {
								// The adapter's row id indexes the list currently shown, so during
								// a search it must index searchDatas and not the tab list.
								fileinfo = searchDatas.get((int) id);
							} else {
								if (ismyself == 0) {
									fileinfo = receivefiles.get((int) id);
								} else {
									fileinfo = myfiles.get((int) id);
								}
							}
							int fileid = (Integer) fileinfo.get("fileid");
							String filename = fileinfo.get("filename")
									.toString();
							String filePath = fileinfo.get("path").toString();

							String fileurl = fileinfo.get("path").toString();
							String size = fileinfo.get("size").toString();
							// Kept in a field so the download progress text can show the listed
							// size as the total.
							selectedfilesize = size;
							String createUser = fileinfo.get("createUser")
									.toString();
							String createUsername = fileinfo.get(
									"createUsername").toString();
							String createTime = fileinfo.get("createTime")
									.toString();

							showSelectItem(filename, size, fileid, createUser);
						}
					});

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		endUpData();

	}

	/**
	 * Pull-up loading is disabled, so this only stops the list's loading indicators.
	 */
	@Override
	/**
	 * 实现一个加载更多的回调 
	 * 
	 */
	public void onLoadMore() {
		endUpData();

	}

	/** Loads the shown list (own or received files) again from its first page. */
	private void reloadFromFirstPage() {
		// Only the active tab's page and scroll position are reset; the other tab keeps its loaded
		// rows.
		if (ismyself == 1) {
			mynowplace = 0;
			myfileindexpage = 0;
		} else {
			sendplace = 0;
			sendfileindexpage = 0;
		}
		asyncGetFileList();
	}

	/**
	 * Pull-down refresh: clears the keyword, hides the keyboard, leaves search mode and reloads
	 * the current tab from page 0.
	 */
	@Override
	/**
	 * 实现一个刷新回调
	 * 
	 */
	public void onRefresh() {
		keywordsedittex.setText("");

		try {
			// getCurrentFocus can be null when no view has focus; the resulting exception is
			// caught and ignored.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(UpLoad2.this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

			e.printStackTrace();
		}
		issearch = false;
		reloadFromFirstPage();
	}

	/**
	 * 停止刷新停止加载更多回调
	 * 
	 */
	public void endUpData() {
		// Called after every list rebuild and by onLoadMore so the header spinner never keeps
		// spinning; the refresh time uses a 12-hour hour field.
		listView.stopLoadMore();
		listView.stopRefresh();
		listView.setRefreshTime(DateFormat.format("yyyy-MM-dd hh:mm:ss",
				new Date()).toString());
	}

	/**
	 * Wires the two tab labels, the upload button and the paging footer; tab clicks act only when
	 * the tab actually changes.
	 */
	public void setTopMenu() {
		final TextView receive = (TextView) findViewById(R.id.receivelist);
		final TextView mylist = (TextView) findViewById(R.id.mylist);

		final Button uploadbt = (Button) findViewById(R.id.up_load);

		receive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching tabs restyles both labels, leaves search mode and fetches only when
				// the target list is still empty; otherwise the cached rows are redrawn.
				if (ismyself != 0) {
					ismyself = 0;
					receive.setTextColor(Color.rgb(222, 67, 78));
					mylist.setTextColor(Color.WHITE);

					mylist.setBackgroundResource(0);

					receive.setBackgroundResource(R.drawable.friends_title_fenzu);
					issearch = false;
					keywordsedittex.setText("");
					if (receivefiles == null || receivefiles.size() == 0) {
						asyncGetFileList();
					} else {
						setListView();
					}
				}

			}
		});

		mylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ismyself != 1) {
					ismyself = 1;
					mylist.setTextColor(Color.rgb(222, 67, 78));
					receive.setTextColor(Color.WHITE);
					receive.setBackgroundResource(0);
					mylist.setBackgroundResource(R.drawable.friends_title_chat);
					issearch = false;
					keywordsedittex.setText("");
					if (myfiles == null || myfiles.size() == 0) {
						asyncGetFileList();
					} else {
						setListView();
					}

				}

			}
		});

		uploadbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String state = Environment.getExternalStorageState(); // 判断手机SD卡状态
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Dialog alertDialog = new AlertDialog.Builder(UpLoad2.this)
							.setTitle("").setMessage("您的手机未安装SD存储卡！请插上SD后再试！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									dialog.dismiss();
									// 点击“确定”后的操作

								}
							}).create();
					alertDialog.show();
				} else {
					selectUpLoad2(); // 上传文件
				}

			}
		});

		// Inflated without a parent, so setListView can add and remove it as a list footer.
		foot = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listview_footer, null, false);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first visible row is saved before the page index grows, and setListView
				// restores it after the appended page arrives.
				if (ismyself == 1) {
					mynowplace = listView.getFirstVisiblePosition();
					myfileindexpage++;
				} else {
					sendplace = listView.getFirstVisiblePosition();
					sendfileindexpage++;
				}
				asyncGetFileList();
			}

		});

	}

	/**
	 * Converts a listed size to bytes: "12.5KB" gives 12.5 × 1024 = 12800, "2048" gives 2048, and
	 * any other suffix such as "MB" throws NumberFormatException.
	 */
	public int formSize(String str) { // 去掉"KB"字符串
		int size = 0;
		int index = str.indexOf("KB");
		if (index != -1) {
			size = (int) (Double.valueOf(str.substring(0, index)) * 1024);
		} else {
			size = Integer.valueOf(str);
		}

		return size;
	}

	/**
	 * Builds and shows the spinner on the UI thread, so it may be called from any thread; the
	 * field always points at the newest dialog.
	 */
	public void showProDialog(final String mes) {

		runOnUiThread(new Runnable() {
			public void run() {

				pdialog = new ProgressDialog(UpLoad2.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的样式
				pdialog.setTitle("");// 标题
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();

			}
		});

	}

	/**
	 * Row menu for one file: view downloads and opens it, forward picks friends through
	 * FriendSearchAndSend, and download saves it encrypted.
	 */
	public void showSelectItem(final String filename, final String size,
			final int fileid, final String createUser) {

		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("查看", R.layout.custom_dialog_up) {
			@Override
			public void onClick() {

				// View is refused for any type openFile can't open, before anything is downloaded.
				if (!checkfilename(filename)) {
					Toast.makeText(UpLoad2.this, "不支持此格式的文件下载！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				isStop = false;
				downloadsize = 0;
				// isdelete true makes the finished download open, and onResume later removes it.
				isdelete = true;
				asyncDownLoad(fileid + "", filename, formSize(size) + "",
						createUser);

			}
		});
		// Forward sends no file data; the chosen friend ids return through REQUEST_SENDFILE and
		// the server shares the file by id.
		items.add(new DialogItem("转发", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				isStop = false;
				downloadsize = 0;
				isdelete = false;
				Intent it = new Intent(UpLoad2.this, FriendSearchAndSend.class);
				it.putExtra("action", 1);
				it.putExtra("createuser", createUser);
				it.putExtra("fileid", fileid);
				it.putExtra("filename", filename);
				startActivityForResult(it, REQUEST_SENDFILE);

			}
		});
		items.add(new DialogItem("下载", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				// Download refuses only executable types, so it accepts more than view does.
				if (!checkDownLoadfilename(filename)) {
					Toast.makeText(UpLoad2.this, "不支持此格式的文件下载！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				isStop = false;
				downloadsize = 0;
				isdelete = false;
				asyncDownLoad(fileid + "", filename, formSize(size) + "",
						createUser);

			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);

	}

	/**
	 * Downloads by GET on "media?id=" while reporting through the handler, stopping early when
	 * isStop is set. A cancelled run deletes the partial file; otherwise the file is opened or
	 * encrypted in place like in DownLoad.
	 */
	public void DownLoadfast(String id, String filename, String size,
			String creater) {
		File defaultDir = Environment.getExternalStorageDirectory();
		String dir = defaultDir.getAbsolutePath() + File.separator + "KWT/";
		String path = defaultDir.getAbsolutePath() + File.separator
				+ "KWT/MyDownload" + File.separator;

		File fdir = new File(dir);
		if (!fdir.exists()) {
			fdir.mkdir();
		}

		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}

		String newFilename = path + localName(filename);
		File file = new File(newFilename);
		lastfilename = newFilename;
		if (file.exists()) {
			file.delete();
		}
		try {
			String makeurl = Login.newurl + "media?id=" + id;
			Log.v("KWT", "开始下载..." + makeurl);
			URLConnection conn = new URL(makeurl).openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// A missing or zero content length throws, which the outer catch reports as a failed
			// download.
			filesize = conn.getContentLength();
			Log.v("KWT", "下载文件大小..." + filesize);
			if (filesize <= 0)
				throw new RuntimeException("无法获知文件大小 ");
			if (is == null)
				throw new RuntimeException("stream is null");

			FileOutputStream fos = new FileOutputStream(newFilename);
			byte buf[] = new byte[1024];
			downloadsize = 0;
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
			do {

				// 循环读取
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);
				downloadsize += numread;
				Log.v("KWT", "下载进度2：" + downloadsize);
				Message msg2 = new Message();
				msg2.what = 1;
				handler.sendMessage(msg2);
				if (isStop) {
					break;
				}
			} while (true);

			Message msg3 = new Message();
			msg3.what = 2;
			handler.sendMessage(msg3);
			prodialog.cancel();
			prodialog.dismiss();
			downloadsize = 0;
			try {
				is.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("tag", "error: " + ex.getMessage(), ex);
				Toast toast = Toast.makeText(getApplicationContext(),
						"文件下载出错！！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				prodialog.cancel();
				prodialog.dismiss();
				downloadsize = 0;
				isStop = true;
				return;
			}
			// ispushdown means the user cancelled, so the partial file is removed and nothing is
			// opened.
			if (ispushdown) {
				File file2 = new File(lastfilename);
				if (file2.exists()) {
					file2.delete();
				}
				return;
			}
			if (isdelete) {
				openFile(newFilename, creater, filename);

			} else {

				String EncFilename = path + "_" + localName(filename);
				File destfile = new File(EncFilename);
				if (destfile.exists()) {
					destfile.delete();
				}

				ProgressDialog dedialog = new ProgressDialog(this);
				dedialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的样式
				dedialog.setTitle("");// 标题
				dedialog.setMessage("正在加密文件");
				dedialog.setIndeterminate(false);
				dedialog.setCancelable(false);
				DecryptFile.encrypt(newFilename, EncFilename, Login.yourname,
						dedialog);
				file.delete();
				destfile.renameTo(file);
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
						this).setTitle("").setMessage("文件下载成功！")
						.setNeutralButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

										dialog.cancel();
										dialog.dismiss();
									}

								});
				dialogbuilder.create().show();

			}
		} catch (Exception e) {
			e.printStackTrace();

			Toast toast = Toast.makeText(getApplicationContext(), "文件下载出错！！",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			prodialog.cancel();
			prodialog.dismiss();
			downloadsize = 0;

			isStop = true;

		}
	}

	/**
	 * Download path used by the row menu: onPreExecute builds the cancellable progress dialog,
	 * doInBackground streams the file with publishProgress, and onPostExecute opens the file,
	 * confirms the download or removes a failed partial file.
	 */
	public void asyncDownLoad(final String id, final String filename,
			final String size, final String createUser) {
		AsyncTask<Void, Integer, Boolean> mytask = new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {

				// Flags are reset here because the previous transfer, or its cancel button, left
				// them set.
				isStop = false;
				downloadsize = 0;
				ispushdown = false;
				prodialog = new ProgressDialog(UpLoad2.this);
				// Initial maximum comes from the listed size; handler message 3 later replaces it
				// with the real content length.
				prodialog.setMax(formSize(size));
				prodialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的样式
				prodialog.setTitle("");// 标题
				prodialog.setMessage("下载中...\n" + filename);
				prodialog.setIndeterminate(false);
				prodialog.setCancelable(true);
				// Cancel only sets the flags; the background loop notices isStop after its next 1
				// KB read and stops.
				prodialog.setButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();

						isStop = true;
						downloadsize = 0;
						ispushdown = true;
						System.out.println("按下取消键了");

					}
				});
				prodialog.show();
			}

			// Runs on the main thread with the byte count from publishProgress and shows it
			// against filesize.
			@Override
			protected void onProgressUpdate(Integer... values) {
				prodialog.setProgress(values[0]);
				prodialog.setMessage("下载中...\n" + filename
						+ AutoUpdate.formSize(values[0]) + "/"
						+ AutoUpdate.formSize(filesize));
			}

			@Override
			protected void onPostExecute(Boolean result) {

				prodialog.cancel();
				prodialog.dismiss();
				downloadsize = 0;

				// false covers unknown length, a missing stream and any exception; the partial
				// file is then deleted.
				if (!result) {

					File file2 = new File(lastfilename);
					if (file2.exists()) {
						file2.delete();
					}
					Toast toast = Toast.makeText(getApplicationContext(),
							"文件下载出错！！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {

					// A cancelled read still returns true, so ispushdown is what keeps a partial
					// file from being opened.
					if (ispushdown) {
						return;
					}
					if (isdelete) {
						openFile(lastfilename, createUser, filename);

					} else {
						Dialog alertDialog = new AlertDialog.Builder(
								UpLoad2.this)
								.setTitle("")
								.setMessage("文件下载成功！")
								.setNeutralButton(
										"确定",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												dialog.cancel();
												dialog.dismiss();
												// 点击“确定”后的操作
												String mes = MyToos
														.getUserShortName(UpLoad2.this)
														+ "下载了您的文件"
														+ filename + "！";
												// The creator is notified only after the user
												// confirms the success dialog.
												asyncSendPTSMSToCreater(mes,
														createUser);

											}

										}).create();
						alertDialog.show();

					}

				}

			}

			// Rebuilds the target path in MyDownload, deletes an old copy, records it in
			// lastfilename and copies the response body to it.
			@Override
			protected Boolean doInBackground(Void... params) {
				File defaultDir = Environment.getExternalStorageDirectory();
				String dir = defaultDir.getAbsolutePath() + File.separator
						+ "KWT/";
				String path = defaultDir.getAbsolutePath() + File.separator
						+ "KWT/MyDownload" + File.separator;

				File fdir = new File(dir);
				if (!fdir.exists()) {
					fdir.mkdir();
				}

				File f = new File(path);
				if (!f.exists()) {
					f.mkdir();
				}

				String newFilename = path + localName(filename);
				File file = new File(newFilename);
				lastfilename = newFilename;
				if (file.exists()) {
					file.delete();
				}
				try {
					String makeurl = Login.newurl + "media?id=" + id;
					Log.v("KWT", "开始下载..." + makeurl);
					HttpURLConnection conn = (HttpURLConnection) new URL(makeurl)
							.openConnection();
					// Asking for the identity encoding keeps the body uncompressed, so
					// Content-Length matches the bytes counted in downloadsize.
					conn.setRequestProperty("Accept-Encoding", "identity");
					// Read timeout of 600000 ms, i.e. ten minutes without data.
					conn.setReadTimeout(600000);
					conn.connect();
					InputStream is = conn.getInputStream();
					filesize = conn.getContentLength();
					Log.v("KWT", "下载文件大小..." + filesize);
					// A content length of 0 or -1 (unknown, as with chunked responses) fails the
					// download before anything is written.
					if (filesize <= 0) {

						return false;

					}

					if (is == null) {

						return false;
					}

					FileOutputStream fos = new FileOutputStream(newFilename);
					byte buf[] = new byte[1024];
					downloadsize = 0;
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					while (true) {
						int numread = is.read(buf);
						if (numread != -1) {
							fos.write(buf, 0, numread);
							downloadsize += numread;
							Log.v("KWT", "下载进度2：" + downloadsize);
							publishProgress(downloadsize);
							// Breaking here still returns true; onPostExecute tells a cancel from
							// a finish through ispushdown.
							if (isStop) {
								break;
							}
						} else {
							break;
						}

					}
					is.close();

				} catch (Exception e) {
					e.printStackTrace();
					prodialog.cancel();
					prodialog.dismiss();
					downloadsize = 0;

					isStop = true;

					return false;
				}
				return true;
			}

		};
		mytask.execute();
	}

	/**
	 * Synchronous download returning success: it reports progress through the handler, has no
	 * cancel check, and returns false with isStop set on any exception.
	 */
	public Boolean downLoadFile(String id, String filename, String size) {

		File defaultDir = Environment.getExternalStorageDirectory();
		String dir = defaultDir.getAbsolutePath() + File.separator + "KWT/";
		String path = defaultDir.getAbsolutePath() + File.separator
				+ "KWT/MyDownload" + File.separator;

		File fdir = new File(dir);
		if (!fdir.exists()) {
			fdir.mkdir();
		}

		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}

		String newFilename = path + localName(filename);
		File file = new File(newFilename);
		lastfilename = newFilename;
		if (file.exists()) {
			file.delete();
		}
		try {
			String makeurl = Login.newurl + "media?id=" + id;
			Log.v("KWT", "开始下载..." + makeurl);
			URLConnection conn = new URL(makeurl).openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			filesize = conn.getContentLength();
			Log.v("KWT", "下载文件大小..." + filesize);
			if (filesize <= 0)
				throw new RuntimeException("无法获知文件大小 ");
			if (is == null)
				throw new RuntimeException("stream is null");
			FileOutputStream fos = new FileOutputStream(newFilename);
			byte buf[] = new byte[1024];
			downloadsize = 0;
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
			do {

				// 循环读取
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);
				downloadsize += numread;
				Log.v("KWT", "下载进度2：" + downloadsize);

				Message msg2 = new Message();
				msg2.what = 1;
				handler.sendMessage(msg2);

			} while (true);

			Message msg3 = new Message();
			msg3.what = 2;
			handler.sendMessage(msg3);
			prodialog.cancel();
			prodialog.dismiss();
			downloadsize = 0;
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
			prodialog.cancel();
			prodialog.dismiss();
			downloadsize = 0;
			isStop = true;
			return false;
		}
		return true;
	}

	/**
	 * Forwards a file to comma-separated friend ids in the background; success shows a toast and
	 * texts each friend, failure shows the server's errorMessage.
	 */
	public void asyncSendtoFriendsFile(final String fileid, final String ids,
			final String filename) {
		// Nothing is sent, and no spinner is shown, for an empty id list.
		if (ids == null || ids.length() == 0) {
			return;
		}
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result) {
					Toast.makeText(UpLoad2.this, "转发成功", Toast.LENGTH_SHORT)
							.show();
					String mes = MyToos.getUserShortName(UpLoad2.this)
							+ "给您发送了文件" + filename + "！";
					asyncSendPTSMS(mes, ids);
				} else {
					Toast.makeText(UpLoad2.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				}
			}

			protected Boolean doInBackground(Void... params) {
				return sendFileToFriends(fileid, ids);

			}
		};
		showProDialog("正在转发文件请稍后...");
		mytask.execute();
	}

	/**
	 * Posts the file id and friend list as query parameters with the session cookies; true only
	 * when the JSON errorCode is 0, and errorMessage is set from the response.
	 */
	public Boolean sendFileToFriends(String fileid, String ids) {
		try {
			String url = "http://portal.example/SysSet/PhoneFun.aspx?TypeID=3" + "&fileID="
					+ fileid + "&UserLst=" + ids;
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println(status_code + "  " + str);
			JSONArray ja = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			if (error == 0) {

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits friendids on commas and texts each friend that has a mobile number, so "12,34" makes
	 * two lookups and up to two messages.
	 */
	public void asyncSendPTSMS(final String mes, final String friendids) {

		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
			}

			protected String doInBackground(Void... params) {
				String[] fids = friendids.split(",");
				for (int i = 0; i < fids.length; i++) {

					String phoneno = getUserMobile(fids[i]);

					if (phoneno != null && phoneno.length() > 0) {
						sendPTSMSmes(phoneno, mes);
					}
				}

				return null;
			}
		};
		mytask.execute();
	}

	/**
	 * Texts the creator of a file, skipping it when the creator is the current user (ids compared
	 * ignoring case).
	 */
	public void asyncSendPTSMSToCreater(final String mes,
			final String createuserid) {
		if (!createuserid
				.equalsIgnoreCase(MyToos.getUserId(UpLoad2.this))) {
			AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPostExecute(String result) {
				}

				protected String doInBackground(Void... params) {

					String phoneno = getUserMobile(createuserid);

					if (phoneno != null && phoneno.length() > 0) {
						return sendPTSMSmes(phoneno, mes);
					} else {
						return null;
					}
				}
			};
			mytask.execute();
		}
	}

	/**
	 * Sends a platform SMS with the message URL-encoded; returns the response body on status 200,
	 * null on other statuses and an empty string when the request throws.
	 */
	public String sendPTSMSmes(String tel, String mes) {
		String userinfo = "";
		try {
			// URLEncoder.encode without a charset argument uses the platform default encoding.
			String url = "http://portal.example/SMS/SendMsg.aspx?tel=" + tel + "&msg="
					+ URLEncoder.encode(mes);
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("发送平台信息" + status_code + "  " + str);
			if (status_code != 200) {
				return null;
			}
			userinfo = str;

		} catch (Exception e) {
			System.out.println("sendptsms error happened  ");
			e.printStackTrace();
			return userinfo;
		}
		return userinfo;
	}

	/**
	 * Looks up a user's mobile number; returns null on a non-200 status and an empty string when
	 * errorCode is non-zero or parsing fails, and callers skip both.
	 */
	public String getUserMobile(String fid) {
		String userinfo = "";
		try {
			String url = "https://users.example/api/userdetail?uid=" + fid;
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("用户信息" + status_code + "  " + str);
			if (status_code != 200) {
				return null;
			}
			JSONArray ja = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");

			if (error == 0) {
				jb.getString("result");
				userinfo = jb.getJSONObject("result").getString("mobile");

			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			e.printStackTrace();
			return userinfo;
		}
		return userinfo;
	}

	/**
	 * Download through a custom progress view: saveFileName is built from fileshortname, which
	 * must be set before the call, then a worker thread streams the file.
	 */
	private void showDownloadDialog(String url) {
		// 构造文件下载对话框
		fileDownUrl = url;
		saveFileName = "";

		File defaultDir = Environment.getExternalStorageDirectory();
		String dir = defaultDir.getAbsolutePath() + File.separator + "KWT/";
		File fdir = new File(dir);
		if (!fdir.exists()) {
			fdir.mkdir();
		}
		savePath = defaultDir.getAbsolutePath() + File.separator
				+ "KWT/MyDownload" + File.separator;
		File f = new File(savePath);
		if (!f.exists()) {
			f.mkdir();
		}
		saveFileName = savePath + fileshortname;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("文件下载中");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.updateprogress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		filenametext = (TextView) v.findViewById(R.id.filename);
		fileprogresstext = (TextView) v.findViewById(R.id.fileprogress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		// The cancel flag is cleared after the dialog is shown and before the thread starts, so a
		// previous cancel doesn't stop this run.
		interceptFlag = false;
		filenametext.setText(fileshortname);
		downloadFile();
	}

	/**
	 * Each call starts a new worker thread; mdownApkRunnable reads fileDownUrl, savePath and
	 * saveFileName from the fields.
	 */
	private void downloadFile() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Percentage from 0 to 100 for the custom progress bar.
	 */
	private int progress = 0;
	/**
	 * Bytes read so far, shown as text next to selectedfilesize.
	 */
	private int curprogress = 0;
	/**
	 * Cancel flag for the worker thread, set by the dialog's cancel button.
	 */
	private Boolean interceptFlag = false;
	/**
	 * Display name of the file for the custom dialog and the base of saveFileName.
	 */
	private String fileshortname = "";
	private String curfilecreateruser = "";
	private String selectedfilesize = "";
	private int filesindex = 0;
	/**
	 * Main-thread side of the worker thread: 0 refreshes the bar and byte text, 1 closes the
	 * dialog and opens the file or shows a toast.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgress.setProgress(progress);
				fileprogresstext.setText(AutoUpdate.formSize(curprogress) + "/"
						+ selectedfilesize);
				break;
			// For the view action lastfilename points at the saved file first, so openFile's
			// failure paths and onResume delete the right file.
			case 1:
				System.out.println("下载完成");
				downloadDialog.cancel();
				downloadDialog.dismiss();
				if (isdelete) {
					lastfilename = saveFileName;
					openFile(saveFileName, curfilecreateruser, fileshortname);
				} else {
					Toast toast = Toast.makeText(UpLoad2.this, "下载完成",
							Toast.LENGTH_SHORT);

					toast.show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the response in 1 KB blocks into saveFileName, posting progress after each read and
	 * message 1 at end of stream; the loop ends early once interceptFlag is set.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(fileDownUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				filesize = length;
				curprogress = 0;
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				String dbFile = saveFileName;
				File DbFile = new File(dbFile);
				FileOutputStream fos = new FileOutputStream(DbFile);

				int count = 0;
				byte[] buf = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					curprogress = count;

					// Percentage uses float division: 51200 of 204800 bytes gives 25.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(0);
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(1);
						break;
					}
					fos.write(buf, 0, numread);

				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Uploads one file as a multipart form POST to the "uploadfile" endpoint with the session
	 * cookies, showing byte progress; success reloads page 0 of the current tab.
	 */
	public void asyncUpload(final File file, final String filename) {

		AsyncTask<Void, Integer, Boolean> mytask = new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {

				if (uploadpdialog != null) {
					uploadpdialog.cancel();
					uploadpdialog.dismiss();
				}

				if (result) {

					Toast toast = Toast.makeText(getApplicationContext(),
							"文件上传成功！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					reloadFromFirstPage();

				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"文件上传失败！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}

			}

			@Override
			protected void onPreExecute() {

				// Shares isStop and ispushdown with the download code, so a cancel in either
				// dialog affects whichever loop is running.
				isStop = false;
				uploadsize = 0;
				ispushdown = false;
				uploadpdialog = new ProgressDialog(UpLoad2.this);
				// Progress maximum is the file length in bytes, matching the counts published from
				// uploadsize.
				uploadpdialog.setMax((int) file.length());
				uploadpdialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的样式
				uploadpdialog.setTitle("");// 标题
				uploadpdialog.setMessage("正在上传...");
				uploadpdialog.setIndeterminate(false);
				uploadpdialog.setCancelable(true);
				// Cancel only sets flags; the send loop stops after its current block and the task
				// then returns false.
				uploadpdialog.setButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								dialog.dismiss();

								isStop = true;
								uploadsize = 0;
								ispushdown = true;
								System.out.println("按下取消键了");
							}
						});
				uploadpdialog.show();

			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				uploadpdialog.setProgress(values[0]);
				uploadpdialog.setMessage("正在上传" + AutoUpdate.formSize(values[0]) + "/"
						+ AutoUpdate.formSize((int) file.length()));
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					new HashMap<String, String>();
					/** 上传文件的请求参数设置 */
					String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
					// Multipart framing: each part opens with "--" plus the random UUID boundary
					// and CRLF, and the body ends with the boundary followed by "--".
					String PREFIX = "--", LINEND = "\r\n";
					String MULTIPART_FROM_DATA = "multipart/form-data";
					String CHARSET = "UTF-8";
					URL uri = new URL(Login.newurl + "uploadfile?"); // 上传的路径
					HttpURLConnection conn = (HttpURLConnection) uri
							.openConnection();
					// Cookies are joined into one header as "name=value;" pairs, e.g. "a=1;b=2;".
					String cookie = "";
					for (int i = 0; i < KWTApp.cookies.size(); i++) {
						cookie += KWTApp.cookies.get(i).getName() + "="
								+ KWTApp.cookies.get(i).getValue() + ";";
					}
					conn.setRequestProperty("Cookie", cookie);
					// 50 s read timeout and a ten-minute connect timeout, in milliseconds.
					conn.setReadTimeout(50000); // 读取超时
					conn.setConnectTimeout(10 * 60000); // 超时为10分钟
					conn.setDoInput(true);// 允许输入
					conn.setDoOutput(true);// 允许输出
					conn.setUseCaches(false); // 不允许使用缓存
					conn.setRequestMethod("POST");
					conn.setRequestProperty("connection", "keep-alive");
					conn.setRequestProperty("Charsert", "UTF-8");
					conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA
							+ ";boundary=" + BOUNDARY);

					// On SDK levels below 7 keep-alive is switched off for the whole process
					// through the system property.
					if (Integer.parseInt(Build.VERSION.SDK) < 7) {
						System.setProperty("http.keepAlive", "false");
					}
					conn.connect();
					DataOutputStream outStream = new DataOutputStream(conn
							.getOutputStream());

					if (file != null) {
						FormFile formfile = new FormFile(file.getName(), file,
								"upload", "application/octet-stream");

						/** 文件上传的请求信息头设置 **/
						StringBuilder sb1 = new StringBuilder();
						// Part header naming the form field "upload" with the file's own name,
						// then a blank line before the raw bytes.
						sb1.append(PREFIX);
						sb1.append(BOUNDARY);
						sb1.append(LINEND);
						sb1.append("Content-Disposition: form-data; name=\""
								+ "upload" + "\"; filename=\""
								+ formfile.getFilname() + "\"" + LINEND);
						sb1.append("Content-Type: application/octet-stream; charset="
								+ CHARSET + LINEND);
						sb1.append(LINEND);
						outStream.write(sb1.toString().getBytes());

						InputStream is = formfile.getInStream();

						byte[] buffer = new byte[1024];
						int len = 0;
						// Streams 1 KB blocks, publishing the running total after each so the
						// dialog tracks bytes sent.
						while ((len = is.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
							uploadsize += len;
							Log.v("KWT", "上传进度2：" + uploadsize);
							publishProgress(uploadsize);
							if (isStop) {
								break;
							}
						}
						is.close();

						outStream.write(LINEND.getBytes());
					}

					// 请求结束标志
					byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND)
							.getBytes();
					// The closing boundary is written even after a cancel, so the request is
					// always well formed.
					outStream.write(end_data);
					outStream.flush();
					// 得到响应码
					int res = conn.getResponseCode();
					// Any status other than 200 falls through to close the stream and return
					// false.
					if (res == 200) {
						InputStream in = conn.getInputStream();

						int ch;
						StringBuilder sb2 = new StringBuilder();
						while ((ch = in.read()) != -1) {
							sb2.append((char) ch);
						}

						// A cancelled upload counts as failed even when the server answered.
						if (isStop) {
							return false;
						}
						System.out.println(sb2.toString());
						JSONArray ja = new JSONArray();
						JSONObject jb = new JSONObject(sb2.toString());
						int error = jb.getInt("errorCode");
						jb.getString("errorMessage");
						// Success needs errorCode 0; the result string is kept in issuccess.
						if (error == 0) {
							issuccess = jb.getString("result");
							return true;
						} else {
							return false;
						}

					}
					outStream.close();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return false;

			}

		};
		mytask.execute();
	}

	/**
	 * Wires the search field: the keyboard search action and the search button filter the loaded
	 * rows, the clear button appears only while text is present, and clearing leaves search mode.
	 */
	public void setSearchHeader() {

		keywordsedittex = (EditText) findViewById(R.id.searchwordsfield);
		// A blank trimmed keyword only shows a prompt; otherwise search mode starts and the
		// current tab is filtered.
		keywordsedittex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(UpLoad2.this
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {

						e.printStackTrace();
					}
					String keywords = keywordsedittex.getText().toString()
							.trim();
					if (keywords.length() == 0) {
						Toast.makeText(UpLoad2.this, "请输入关键字",
								Toast.LENGTH_SHORT).show();
						return false;
					} else {
						issearch = true;
						getSearchData();
					}
				}
				return false;
			}
		});
		keywordsedittex.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// canclebt is assigned further down, but this watcher reads it only when the text
				// changes, after setup has finished.
				int length = keywordsedittex.getText().toString().length();
				if (length == 0) {
					canclebt.setVisibility(View.GONE);
				} else {
					canclebt.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		canclebt = (Button) findViewById(R.id.searchbarcleartext);
		Button searchbt = (Button) findViewById(R.id.searchbarbt);
		canclebt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keywordsedittex.setText("");
				try {
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS.
					manager.hideSoftInputFromWindow(UpLoad2.this
							.getCurrentFocus().getWindowToken(), 2);
				} catch (Exception e) {

					e.printStackTrace();
				}
				// Clearing returns to the full tab list without a new fetch.
				issearch = false;
				setListView();

			}
		});
		searchbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(UpLoad2.this.getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {

					e.printStackTrace();
				}
				String keywords = keywordsedittex.getText().toString().trim();
				if (keywords.length() == 0) {
					Toast.makeText(UpLoad2.this, "请输入关键字", Toast.LENGTH_SHORT)
							.show();

				} else {
					issearch = true;
					getSearchData();
				}
			}
		});
		// Hidden at first because the field starts empty.
		canclebt.setVisibility(View.GONE);

	}

	/**
	 * Filters only the rows already loaded for the current tab, by case-sensitive substring of the
	 * file name, and redraws from searchDatas.
	 */
	public void getSearchData() {

		try {
			searchDatas = new ArrayList<HashMap<String, Object>>();

			String keyword = keywordsedittex.getText().toString().trim();
			// With an empty tab list it returns before redrawing, leaving searchDatas empty and
			// search mode on.
			if (ismyself == 0) {
				if (receivefiles == null || receivefiles.size() <= 0) {
					return;
				} else {
					for (int i = 0; i < receivefiles.size(); i++) {
						// String.contains matches anywhere in the name, so "rep" finds
						// "report.doc" but not "Report.doc".
						if (receivefiles.get(i).get("filename").toString()
								.contains(keyword)) {
							searchDatas.add(receivefiles.get(i));
						}
					}
				}
			} else {
				if (myfiles == null || myfiles.size() <= 0) {
					return;
				} else {
					for (int i = 0; i < myfiles.size(); i++) {
						if (myfiles.get(i).get("filename").toString()
								.contains(keyword)) {
							searchDatas.add(myfiles.get(i));
						}
					}
				}
			}
			// No footer during a search, because the results come from already-loaded pages and
			// setListView adds none in search mode.
			listView.removeFooterView(foot);
			setListView();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
