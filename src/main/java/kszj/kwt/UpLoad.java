/*
 * Lists the signed-in user's server files five to a page, downloads a chosen file to open it or
 * keep it, and launches the upload, local-file and navigation screens. The file list comes from
 * Login.filelist or from getFileList, which posts a signed request and rebuilds the files maps.
 * setPageCount and setFilesPageData then slice files into nowfiles, the list the ListView shows.
 * Downloads run on a worker thread with its own Looper, report bytes through downloadsize and
 * handler, stop when isStop is set, and use isdelete to decide between opening a temporary copy
 * and keeping an encrypted one.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.tools.Base64;
import kszj.tools.DecryptFile;
import kszj.tools.FileInfo;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpLoad extends MyActivity {

	private ListView listView;

	/**
	 * True when the current download is only for viewing: openFile runs afterwards and onResume
	 * deletes lastfilename. False when the file is kept and encrypted in place.
	 */
	private boolean isdelete = false;

	/**
	 * Spinner shown while the file list loads; it is created on its own thread, so getFileList
	 * checks it for null before dismissing.
	 */
	private ProgressDialog pdialog;

	/**
	 * Horizontal progress dialog for a download; its max is the file size and its progress is
	 * bytes received.
	 */
	private ProgressDialog prodialog;

	/**
	 * Running byte count of the current download, written by the download thread and read by
	 * handler to update prodialog; the start and cancel paths reset it to 0.
	 */
	private int downloadsize;

	/**
	 * Takes the result for request code 0, turns the returned content URI into a file path and
	 * hands that path to UploadFile under the "filename" extra.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0 && resultCode == RESULT_OK) {

			Uri uriVideo = data.getData();

			// Queries the returned URI with no projection, so every column comes back, including
			// "_data".
			Cursor cursor =

			getContentResolver().query(uriVideo, null, null, null, null);

			// An empty cursor means no recorded file came back, so a dialog asks the user to
			// record again instead.
			if (cursor.moveToNext()) {

				// The "_data" column holds the file's path on the device, which UploadFile needs
				// rather than the content URI.
				String strVideoPath =

				cursor.getString(cursor.getColumnIndex("_data"));

				Toast.makeText(UpLoad.this, strVideoPath, Toast.LENGTH_SHORT)
						.show();

				Bundle bundle = new Bundle();

				bundle.putString("filename", strVideoPath);

				Intent intent = new Intent(UpLoad.this, UploadFile.class);

				intent.putExtras(bundle);

				startActivity(intent);
			} else {
				Dialog dialog1 = new AlertDialog.Builder(this)

				.setTitle("")

				.setMessage("对不起录制失败请重新录像！")

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						dialog.dismiss();
					}
				})

				.create();
				dialog1.show();

			}
		}
	}

	/**
	 * Cleans up after an "open directly" download: returning to this screen removes the temporary
	 * file that the viewer was given.
	 */
	protected void onResume() {

		super.onResume();

		if (isdelete) {
			File file = new File(lastfilename);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Full path of the most recent download target, set by DownLoad after the path check passes;
	 * onResume and openFile delete it when isdelete is true.
	 */
	private String lastfilename;

	public void onCreate() {
		// getFileList fetches on the UI thread while the spinner shows from its own thread; let it.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

		// The layout must be set before the findViewById calls below and in setPageButton and
		// setFilesPageData.
		setContentView(R.layout.upload2);

		isdelete = false;

		Intent intent = getIntent();

		// An "update" extra of 1 forces a fresh fetch from the server; otherwise the list cached
		// in Login.filelist is used.
		int update = intent.getIntExtra("update", 0);

		if (update == 1) {
			// Shows the spinner from a separate thread with its own Looper while getFileList runs
			// on this thread; Looper.prepare gives the thread the message queue a dialog needs,
			// and loop() keeps it alive.
			Thread t = new Thread(new Runnable() {

				public void run() {
					Looper.prepare();

					pdialog = new ProgressDialog(UpLoad.this);

					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					pdialog.setTitle("");

					pdialog.setMessage("正在获取文件列表");

					pdialog.setIndeterminate(false);

					pdialog.setCancelable(false);

					pdialog.show();

					Looper.loop();// 进入loop中的循环，查看消息队列
				}
			});

			/* 启线程 */
			t.start();
			getFileList();
		}

		// If getFileList already filled filelist, the fallback is skipped; otherwise
		// Login.filelist is used, or an empty list so the loop below runs zero times.
		if (filelist == null)
			filelist = Login.filelist != null ? Login.filelist : new ArrayList<FileInfo>();

		// Each FileInfo becomes a map keyed by field name, because SimpleAdapter binds and the
		// detail dialog reads values from maps.
		files = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < filelist.size(); i++) {

			HashMap<String, Object> fileinfo = new HashMap<String, Object>();

			fileinfo.put("fileid", filelist.get(i).getFileId());

			fileinfo.put("filename", filelist.get(i).getFileName());

			fileinfo.put("path", filelist.get(i).getPath());

			fileinfo.put("fileType", filelist.get(i).getFileType());

			fileinfo.put("size", filelist.get(i).getSize());

			fileinfo.put("createUser", filelist.get(i).getCreateUser());

			fileinfo.put("createUsername", filelist.get(i).getCreateUsername());

			fileinfo.put("createTime", filelist.get(i).getCreateTime());

			files.add(fileinfo);
		}

		// totalpage must be known before setFilesPageData, and setPageButton must bind the page
		// TextViews before setFilesPageData colours them.
		setPageCount();

		setPageButton();

		uploadfiles = new ArrayList<HashMap<String, Object>>();

		listView = (ListView) findViewById(R.id.filelist);

		SimpleAdapter saFileList = new SimpleAdapter(this, files, R.layout.file,
				new String[] { "filename" }, new int[] { R.id.filename });

		SimpleAdapter saUpLoadList = new SimpleAdapter(this, uploadfiles,
				R.layout.file, new String[] { "filename" },
				new int[] { R.id.filename });

		// ============================工具条====================================
		Button download = (Button) findViewById(R.id.download);

		Button up_load = (Button) findViewById(R.id.up_load);

		Button localfile = (Button) findViewById(R.id.local);

		// Same fetch as the "update" path: spinner on its own Looper thread, fetch on this one,
		// and getFileList dismisses the spinner when it finishes.
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						pdialog = new ProgressDialog(UpLoad.this);
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setTitle("");
						pdialog.setMessage("正在获取文件列表");
						pdialog.setIndeterminate(false);
						pdialog.setCancelable(false);
						pdialog.show();
						Looper.loop();// 进入loop中的循环，查看消息队列
					}
				});

				/* 启线程 */
				t.start();
				getFileList();
			}
		});

		up_load.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uploading needs mounted external storage; otherwise a dialog explains it and
				// selectUpLoad is not shown.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Dialog dialog = new AlertDialog.Builder(
							UpLoad.this)
							.setTitle("")
							.setMessage("您的手机未安装SD存储卡！请插上SD后再试！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();
					dialog.show();
				} else {
					selectUpLoad();
				}

			}
		});

		localfile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkSDCard()) {
					Intent intent = new Intent(UpLoad.this, LocalFile.class);
					startActivity(intent);
				}
			}
		});

		// Shows the first page once the list view and page buttons exist.
		setFilesPageData(0);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// the list shows only the current page, so positions index nowfiles
				final int fileid = (Integer) nowfiles.get(position).get(
						"fileid");

				final String filename = nowfiles.get(position).get("filename")
						.toString();

				String path = nowfiles.get(position).get("path").toString();

				String fileType = String.valueOf(nowfiles.get(position).get(
						"fileType"));

				String size = nowfiles.get(position).get("size").toString();

				String createUser = nowfiles.get(position).get("createUser")
						.toString();

				String createUsername = nowfiles.get(position)
						.get("createUsername").toString();

				String createTime = nowfiles.get(position).get("createTime")
						.toString();

				// Copies size into a final local so the button listeners and the download thread
				// can capture it.
				final String size2 = size;

				// Detail dialog with three actions: open directly downloads a temporary copy and
				// opens it, download keeps an encrypted copy, and cancel closes the dialog.
				Dialog dialog = new AlertDialog.Builder(UpLoad.this)

				.setTitle("")

				.setMessage(
						filename + "\n" + "路径：" + path + "\n" + "类型：" + fileType
								+ "\n" + "大小：" + size + "\n" + "创建者："
								+ createUser + "\n" + "创建者名字："
								+ createUsername + "\n" + "创建时间：" + createTime)

				.setPositiveButton("直接打开",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// checkfilename accepts the same extensions that openFile can
								// open, so unsupported types are refused before any bytes are
								// fetched.
								if (!checkfilename(filename)) {
									Toast.makeText(UpLoad.this, "不支持此格式的文件下载！",
											Toast.LENGTH_SHORT).show();
								} else {
									// Resets the shared cancel flag and byte counter before a new
									// download; a value left over from a cancelled download would
									// stop this one at once.
									isStop = false;

									downloadsize = 0;

									prodialog = new ProgressDialog(UpLoad.this);

									// The server-reported size is the bar's maximum, so progress
									// is measured in bytes; a size that is not a decimal int
									// throws NumberFormatException here.
									prodialog.setMax(Integer.parseInt(size2));

									prodialog
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

									prodialog.setTitle("");

									prodialog.setMessage("下载中..." + "\n"
											+ filename);

									prodialog.setIndeterminate(false);

									prodialog.setCancelable(true);

									prodialog.setButton("取消",
											new DialogInterface.OnClickListener() {
												// Cancel sets isStop, which DownLoad checks after
												// each chunk it writes.
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();

													dialog.dismiss();

													isStop = true;

													downloadsize = 0;

													System.out
															.println("按下取消键了");
												}
											});

									prodialog.show(); // on the UI thread, where the download thread's dismiss is posted

									Thread t2 = new Thread(new Runnable() {
										public void run() {
											Looper.prepare();

											// Set on the worker thread before DownLoad so that,
											// once the file arrives, DownLoad opens it and
											// onResume later deletes it.
											isdelete = true;

											DownLoad(fileid + "", filename,
													size2);

											Looper.loop();// 进入loop中的循环，查看消息队列
										}
									});

									/* 启线程 */
									t2.start();

								}
							}

						})

				.setNeutralButton("下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (!checkfilename(filename)) {
									Toast.makeText(UpLoad.this, "不支持此格式的文件下载！",
											Toast.LENGTH_SHORT).show();
								} else {
									isStop = false;

									downloadsize = 0;

									prodialog = new ProgressDialog(UpLoad.this);

									prodialog.setMax(Integer.parseInt(size2));

									prodialog
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

									prodialog.setTitle("");

									prodialog.setMessage("下载中..." + "\n"
											+ filename);

									prodialog.setIndeterminate(false);

									prodialog.setCancelable(true);

									prodialog.setButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();

													dialog.dismiss();

													isStop = true;

													downloadsize = 0;

													System.out
															.println("按下取消键了");
												}
											});

									prodialog.show(); // on the UI thread, where the download thread's dismiss is posted

									Thread t2 = new Thread(new Runnable() {
										public void run() {
											Looper.prepare();

											// False routes DownLoad to the encrypt-and-keep
											// branch, and onResume leaves the file in place.
											isdelete = false;

											DownLoad(fileid + "", filename,
													size2);

											Looper.loop();// 进入loop中的循环，查看消息队列
										}
									});

									/* 启线程 */
									t2.start();

								}
							}
						})

				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								dialog.dismiss();
							}
						})

				.create();

				dialog.show();
			}
		});

		OnClickListener home = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpLoad.this, AppList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		};

		OnClickListener exit = new OnClickListener() {

			@Override
			public void onClick(View v) {
				KaoWutong.showExit(UpLoad.this);
			}
		};

		OnClickListener setting = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpLoad.this, Setting.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		};

		OnClickListener chatclick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpLoad.this, Communicat.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		};

		LinearLayout homeclick = (LinearLayout) findViewById(R.id.homeclick);

		ImageButton homeimg = (ImageButton) findViewById(R.id.home);

		homeclick.setOnClickListener(home);

		homeimg.setOnClickListener(home);

		// 退出
		LinearLayout exitclick = (LinearLayout) findViewById(R.id.exitclick);

		ImageButton exitimg = (ImageButton) findViewById(R.id.exit);

		exitclick.setOnClickListener(exit);

		exitimg.setOnClickListener(exit);

		// 设置

		LinearLayout settingclick = (LinearLayout) findViewById(R.id.settingclick);

		ImageButton settingimg = (ImageButton) findViewById(R.id.setting);

		settingimg.setOnClickListener(setting);

		settingclick.setOnClickListener(setting);

		// 通讯录点击
		LinearLayout chatclickl = (LinearLayout) findViewById(R.id.chatclick);

		ImageButton chatclickimg = (ImageButton) findViewById(R.id.chat);

		chatclickl.setOnClickListener(chatclick);

		chatclickimg.setOnClickListener(chatclick);

	}

	private ArrayList<HashMap<String, Object>> files;

	private ArrayList<HashMap<String, Object>> uploadfiles;

	private ArrayList<FileInfo> filelist = null;

	/**
	 * Fetches the user's file list with a signed form POST. When errorCode is 0 it replaces
	 * filelist and files, recounts pages and shows page 0. Any failure shows a toast and leaves
	 * the old list in place. Every path dismisses pdialog if it exists.
	 */
	public void getFileList() {
		try {

			String api_key = "android";

			String call_id = "1310544496";

			String format = "json";

			String session_key = Login.sessionKey;

			String verson = "v=0.1";

			String method = "file/GetUserFiles";

			String secret = "YOUR_APP_SECRET";

			// The signature base is the parameters in alphabetical order as name=value joined by
			// '&', followed by the version pair and the secret; its MD5 is sent as "sig". Changing
			// any parameter value without changing this string makes the two disagree.
			String strlist = "api_key=" + api_key + "&call_id=" + call_id
					+ "&format=" + format + "&method=" + method
					+ "&session_key=" + session_key + "&" + verson + "&"
					+ secret;

			String sig2 = Login.getMD5Str(strlist);

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("api_key", api_key));

			params.add(new BasicNameValuePair("call_id", call_id));

			params.add(new BasicNameValuePair("format", format));

			params.add(new BasicNameValuePair("method", method));

			params.add(new BasicNameValuePair("session_key", session_key));

			params.add(new BasicNameValuePair("sig", sig2));

			params.add(new BasicNameValuePair("v", "0.1"));

			HttpPost httpPost = new HttpPost(
					"http://api.example:8080/v0.1/file/GetUserFiles?");

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);

			String str = EntityUtils.toString(response.getEntity());

			int status_code = response.getStatusLine().getStatusCode();

			System.out.println(status_code + "  " + str);

			JSONArray ja = new JSONArray();

			JSONObject jb = new JSONObject(str);

			// The reply is a JSON object whose errorCode of 0 means success; errorMessage is read
			// before the check so the failure toast can show it.
			int error = jb.getInt("errorCode");

			String errorMessage = jb.getString("errorMessage");

			if (error == 0) {
				// Login.getFiles parses the "result" array into FileInfo objects; the maps built
				// below mirror those built in onCreate.
				filelist = Login.getFiles(jb.getJSONArray("result").toString());
				files = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < filelist.size(); i++) {

					HashMap<String, Object> fileinfo = new HashMap<String, Object>();

					fileinfo.put("fileid", filelist.get(i).getFileId());

					fileinfo.put("filename", filelist.get(i).getFileName());

					fileinfo.put("path", filelist.get(i).getPath());

					fileinfo.put("fileType", filelist.get(i).getFileType());

					fileinfo.put("size", filelist.get(i).getSize());

					fileinfo.put("createUser", filelist.get(i).getCreateUser());

					fileinfo.put("createUsername", filelist.get(i)
							.getCreateUsername());

					fileinfo.put("createTime", filelist.get(i).getCreateTime());

					files.add(fileinfo);
				}
				setPageCount();
				setFilesPageData(0);
				if (pdialog != null) { // the spinner is made on another thread and may not exist yet
					pdialog.cancel();
					pdialog.dismiss();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"errorCode: " + errorMessage, Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.show();
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
			}
		} catch (Exception e) {
			// Network, JSON and parsing errors all land here; files and filelist keep their
			// earlier contents unless filelist was already replaced.
			System.out.println("getFilelist error happened  ");
			Toast.makeText(getApplicationContext(), "获取文件列表失败！", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
			if (pdialog != null) {
				pdialog.cancel();
				pdialog.dismiss();
			}
		}

	}

	/**
	 * Cancel flag shared by the progress dialog's cancel button and DownLoad; it also ends
	 * DownLoad's outer loop once a pass finishes.
	 */
	private boolean isStop = false;

	/**
	 * Created with the no-argument constructor during activity construction, so its messages run
	 * on the thread that built the activity. what 1 copies downloadsize into the bar, what 2 sets
	 * the bar one short of its max at the end, and what 0 interrupts the handling thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Thread.currentThread().interrupt();
				break;
			case 1:
				if (!Thread.currentThread().isInterrupted()) {
					prodialog.setProgress(downloadsize);
				}
				break;
			case 2:
				prodialog.setProgress(prodialog.getMax() - 1);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Downloads one file into KWT/MyDownload on external storage, then opens it or encrypts it in
	 * place depending on isdelete. It runs on a worker thread with a prepared Looper, because it
	 * creates toasts and dialogs there.
	 */
	public void DownLoad(String id, String filename, String size) {

		File defaultDir = Environment.getExternalStorageDirectory();

		String dir = defaultDir.getAbsolutePath() + File.separator + "KWT/";

		String path = defaultDir.getAbsolutePath() + File.separator
				+ "KWT/MyDownload" + File.separator;

		File fdir = new File(dir);

		// mkdir creates one level only, so the KWT parent is made before MyDownload.
		if (!fdir.exists()) {
			fdir.mkdir();
		}

		File f = new File(path);

		if (!f.exists()) {
			f.mkdir();
		}

		final String newFilename = path + filename;

		File file = new File(newFilename);

		// Both the target and its "_"-prefixed temporary copy must resolve inside MyDownload; for
		// example, a filename of "../x.txt" resolves to KWT/x.txt and is refused before any
		// request is made.
		if (!isInsideDir(f, file) || !isInsideDir(f, new File(path + "_" + filename))) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"文件下载失败！" + "\n", Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER, 0, 0);

			toast.show();

			if (prodialog != null) {
				prodialog.cancel();

				prodialog.dismiss();
			}

			downloadsize = 0;

			isStop = true;

			return;
		}

		// Recorded only after the path check, so onResume and openFile delete a path known to lie
		// inside MyDownload.
		lastfilename = newFilename;

		// Removes an earlier copy so the new download starts from an empty file.
		if (file.exists()) {
			file.delete();
		}

		// Every branch of the body sets isStop, breaks or returns, so the body runs at most once
		// per call.
		while (!isStop) {
			// The only request parameter is Base64 of "id:filename:size"; for example, id 12,
			// "a.txt" and size 300 encode the text "12:a.txt:300".
			String ID = id + ":" + filename + ":" + size;
			byte[] bt = ID.getBytes();
			ID = Base64.encode(bt);
			try {

				List<NameValuePair> params1 = new ArrayList<NameValuePair>();

				params1.add(new BasicNameValuePair("id", ID));

				HttpPost httpPost = new HttpPost(
						"http://api.example:8080/v0.1/content/media?");

				httpPost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));

				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpResponse response = httpclient.execute(httpPost);

				response.getEntity();

				int status_code = response.getStatusLine().getStatusCode();

				System.out.println(status_code + "  ");

				InputStream in = response.getEntity().getContent();

				if (status_code == 200) { // 判断是否成功

					byte[] buffer = new byte[8192];

					int len = 0;

					OutputStream os = new FileOutputStream(newFilename);

					// Reads in chunks of up to 8192 bytes and adds each chunk's length to
					// downloadsize, so the bar tracks bytes on disk.
					while ((len = in.read(buffer)) != -1) {

						os.write(buffer, 0, len);

						downloadsize = downloadsize + len;

						// Checked after every write, so a cancel takes effect within one chunk;
						// returning here skips the completion message, the open and the
						// encryption.
						if (isStop) {

							return;
						}

						// Pauses 50 ms per chunk, which paces the loop and the progress messages.
						try {
							Thread.sleep(50);

						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						// Progress messages are sent only below the stated size; reaching it is
						// reported by the what 2 message after the loop.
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

					// Dismissing from this worker thread relies on the dialog having been shown on
					// the UI thread, as the comment where it is shown says.
					prodialog.cancel();

					prodialog.dismiss();

					downloadsize = 0;

					os.close();

					in.close();

					// Ends the outer while loop after this successful pass.
					isStop = true;

					if (isdelete) {
						openFile(newFilename);
					} else {
						// The kept copy is built at a "_"-prefixed path beside the download; a
						// leftover file there is removed first.
						String EncFilename = path + "_" + filename;
						File destfile = new File(EncFilename);
						if (destfile.exists()) {
							destfile.delete();
						}
						// The spinner is created but not shown here; it is handed to
						// DecryptFile.encrypt together with the paths and Login.yourname.
						ProgressDialog dedialog = new ProgressDialog(this);
						dedialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dedialog.setTitle("");
						dedialog.setMessage("正在加密文件");
						dedialog.setIndeterminate(false);
						dedialog.setCancelable(false);
						DecryptFile.encrypt(newFilename, EncFilename,
								Login.yourname, dedialog);
						// Deleting the plain download and renaming the "_" file over it leaves
						// only the encrypted copy under the original name.
						file.delete();
						destfile.renameTo(file);
						Dialog dialog = new AlertDialog.Builder(this).setTitle(
								"").setMessage("文件下载成功！").setNeutralButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
										dialog.dismiss();
									}
								}).create();
						dialog.show();
					}
				} else {
					// A non-200 status ends the attempt without creating the output file.
					System.out.println("下载出错");

					Toast toast = Toast.makeText(getApplicationContext(),
							"文件下载失败！" + "\n", Toast.LENGTH_LONG);

					toast.setGravity(Gravity.CENTER, 0, 0);

					toast.setGravity(Gravity.CENTER, 0, 0);

					toast.show();

					prodialog.cancel();

					prodialog.dismiss();

					downloadsize = 0;

					isStop = true;
				}

			} catch (FileNotFoundException ex) {
				// Raised when the output file cannot be created; this path leaves isStop and the
				// dialog as they are and leaves the loop by break.
				ex.printStackTrace();

				Toast toast = Toast.makeText(getApplicationContext(), "下载失败找不到文件！",
						Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.show();

				break;

			} catch (Exception e) {
				// Network, stream and encryption errors close the progress dialog, reset the
				// counter and stop the loop.
				e.printStackTrace();

				prodialog.cancel();

				prodialog.dismiss();

				downloadsize = 0;

				isStop = true;

				break;
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * check. The trailing separator keeps a sibling such as "MyDownload2" from matching
	 * "MyDownload". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File target) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Hands the file to an external viewer chosen by extension through ACTION_VIEW with a matching
	 * MIME type. When no viewer starts and isdelete is true, the temporary copy is deleted at
	 * once.
	 */
	public void openFile(String newFilename) {
		File filel = new File(newFilename);

		// The extension is the text after the last '.'; with no dot, lastIndexOf gives -1, so the
		// whole name is compared.
		int dex = newFilename.lastIndexOf(".") + 1;

		String type = newFilename.substring(dex);
		try {
			if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// NEW_TASK is added because this can run from the download thread rather than from
				// a UI event.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Uri uri = Uri.fromFile(filel);

				intent.setDataAndType(uri, "image/*");

				startActivity(intent);
			} else if (type.equalsIgnoreCase("txt")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Uri uri = Uri.fromFile(filel);

				intent.setDataAndType(uri, "text/plain");

				startActivity(intent);
			} else if (type.equalsIgnoreCase("doc")
					|| type.equalsIgnoreCase("docx")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Uri uri = Uri.fromFile(filel);

					intent.setDataAndType(uri, "application/msword");

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							"对不起您的手机没有安装Documents to go",
							Toast.LENGTH_SHORT).show();
					if (isdelete) {
						File file = new File(lastfilename);
						if (file.exists()) {
							file.delete();
						}
					}
				}

			} else if (type.equalsIgnoreCase("xls")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Uri uri = Uri.fromFile(filel);

					intent.setDataAndType(uri, "application/vnd.ms-excel");

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							"对不起您的手机没有安装Documents to go",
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
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// Video and audio use CLEAR_TOP instead of NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("oneshot", 0);

				intent.putExtra("configchange", 0);

				Uri uri = Uri.fromFile(filel);

				intent.setDataAndType(uri, "video/*");

				startActivity(intent);
			} else if (type.equalsIgnoreCase("mp3")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("oneshot", 0);

				intent.putExtra("configchange", 0);

				Uri uri = Uri.fromFile(filel);

				intent.setDataAndType(uri, "audio/*");

				startActivity(intent);
			} else {
				// Only reached through openFile's own list; checkfilename lets through the same
				// set of extensions, so the download entry points never take this branch.
				Toast.makeText(getApplicationContext(),
						"对不起暂时不支持此类文件的打开", Toast.LENGTH_SHORT).show();
				if (isdelete) {
					File file = new File(lastfilename);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		} catch (Exception e1) {
			// startActivity throws ActivityNotFoundException when no app handles the MIME type;
			// that lands here for the types without an inner catch.
			e1.printStackTrace();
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
	 * Returns the external storage root as a string when storage is mounted.
	 */
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir.toString();
	}

	/**
	 * Offers three upload sources; which is the index into the items array, so 0 opens the local
	 * picker, 1 the camera screen and 2 the video screen.
	 */
	public void selectUpLoad() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("请选择上传方式")
				.setItems(
						new String[] { "本地文件上传", "拍照上传", "录像上传" },
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								checkSDCard();
								switch (which) {
								case 0:

									Intent it = new Intent(UpLoad.this,
											frm_openfile.class);

									startActivity(it);

									break;

								case 1:

									Intent intent = new Intent(UpLoad.this,
											CamActivity.class);

									startActivity(intent);

									break;

								case 2:

									Intent intent2 = new Intent(UpLoad.this,
											VideoActivity.class);
									startActivity(intent2);
									break;
								default:
									break;
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								dialog.dismiss();
							}
						}).create();
		dialog.show();

	}

	/**
	 * Returns true when external storage is mounted; otherwise shows the insert-card dialog and
	 * returns false.
	 */
	public boolean checkSDCard() {
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Dialog dialog = new AlertDialog.Builder(UpLoad.this)

			.setTitle("")

			.setMessage("您的手机未安装SD存储卡！请插上SD后再试！")

			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					dialog.dismiss();
				}
			})

			.create();
			dialog.show();
			return false;
		}
		return true;
	}

	/**
	 * Zero-based index of the page shown, changed only by the page buttons.
	 */
	private int filesindex = 0;

	/**
	 * Number of pages, 0 when files is empty; setPageCount recomputes it from files.
	 */
	private int totalpage;

	private static int pagesize = 5;

	/**
	 * Rows on the current page; the list view's positions index this list, not files.
	 */
	private ArrayList<HashMap<String, Object>> nowfiles;

	private TextView lastpage;

	private TextView nextpage;

	private TextView firstpage;

	private TextView endpage;

	private TextView nowpage;

	/**
	 * Binds the four navigation labels and the page counter. Previous and next clamp filesindex to
	 * the range 0 to totalpage - 1; first and end jump to its ends.
	 */
	public void setPageButton() {
		lastpage = (TextView) findViewById(R.id.lastpage);

		nextpage = (TextView) findViewById(R.id.nextpage);

		firstpage = (TextView) findViewById(R.id.firstpage);

		endpage = (TextView) findViewById(R.id.endpage);

		nowpage = (TextView) findViewById(R.id.nowpage);

		// Clamps at 0, so pressing previous on the first page redraws page 0.
		lastpage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filesindex--;

				if (filesindex < 0) {
					filesindex = 0;
				}

				setFilesPageData(filesindex);
			}

		});

		nextpage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filesindex++;

				// Clamps at the last page; for example, with 3 pages, index 2 goes to 3 and is set
				// back to 2.
				if (filesindex > (totalpage - 1)) {
					filesindex = totalpage - 1;
				}

				setFilesPageData(filesindex);

			}

		});

		firstpage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filesindex = 0;
				setFilesPageData(0);
			}

		});

		endpage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filesindex = totalpage - 1;
				setFilesPageData(totalpage - 1);

			}
		});

	}

	/**
	 * Draws page index: it updates the counter text, greys out and disables the navigation labels
	 * that cannot move, fills nowfiles with that page's rows and sets a new adapter. An empty
	 * files list disables all four labels, shows 0/0 and leaves the list's adapter as it was.
	 */
	public void setFilesPageData(int index) {
		LinearLayout pagebar = (LinearLayout) findViewById(R.id.pagebar);

		pagebar.setVisibility(View.VISIBLE);

		if (files.size() == 0) {
			firstpage.setTextColor(Color.GRAY);
			lastpage.setTextColor(Color.GRAY);
			nextpage.setTextColor(Color.GRAY);
			endpage.setTextColor(Color.GRAY);
			nowpage.setText("0" + "/" + "0");
			firstpage.setClickable(false);
			lastpage.setClickable(false);
			nextpage.setClickable(false);
			endpage.setClickable(false);
		} else {
			nowpage.setText((index + 1) + "/" + totalpage);

			// Page 0 cannot go back; the checks below then set next and end for that page.
			if (index == 0) {
				firstpage.setTextColor(Color.GRAY);

				lastpage.setTextColor(Color.GRAY);

				firstpage.setClickable(false);

				lastpage.setClickable(false);
			}

			// On the last page next and end are disabled; if it is also the first page every label
			// is disabled and the counter is pinned to 1/1.
			if (index == (totalpage - 1)) {

				firstpage.setTextColor(Color.WHITE);

				endpage.setTextColor(Color.GRAY);

				firstpage.setClickable(true);

				endpage.setClickable(false);

				if (index == 0) {
					firstpage.setTextColor(Color.GRAY);
					lastpage.setTextColor(Color.GRAY);
					nextpage.setTextColor(Color.GRAY);
					endpage.setTextColor(Color.GRAY);
					firstpage.setClickable(false);
					lastpage.setClickable(false);
					nextpage.setClickable(false);
					endpage.setClickable(false);
					nowpage.setText("1/1");
				} else {
					lastpage.setTextColor(Color.WHITE);
					nextpage.setTextColor(Color.GRAY);
					lastpage.setClickable(true);
					nextpage.setClickable(false);
				}
			}

			// First of several pages: back disabled, forward enabled.
			if ((index == 0) && (index < totalpage - 1)) {

				firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);

				nextpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.WHITE);

				firstpage.setClickable(false);

				lastpage.setClickable(false);

				nextpage.setClickable(true);
				endpage.setClickable(true);

			} else if ((index > 0) && (index < totalpage - 1)) {

				firstpage.setTextColor(Color.WHITE);
				lastpage.setTextColor(Color.WHITE);

				nextpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.WHITE);

				firstpage.setClickable(true);

				lastpage.setClickable(true);

				nextpage.setClickable(true);
				endpage.setClickable(true);
			}

			// Five or fewer files fit on one page, so the whole list is shown without copying.
			if (files.size() <= pagesize) {
				nowfiles = files;
			} else {

				// An index past the last page leaves nowfiles and the list unchanged.
				if (index >= totalpage) {
					return;
				}

				nowfiles = new ArrayList<HashMap<String, Object>>();

				// The remainder is the size of a short last page; for example, 12 files give 12 %
				// 5 = 2, so page 2 holds items 10 and 11.
				int addcount = files.size() % pagesize;

				if (index == (totalpage - 1)) {

					// A remainder of 0 means the last page is full; for example, 10 files give 2
					// pages of 5.
					addcount = (addcount == 0) ? pagesize : addcount;

					for (int i = 0; i < addcount; i++) {
						nowfiles.add(files.get(pagesize * index + i));
					}
				} else {

					for (int i = 0; i < pagesize; i++) {
						nowfiles.add(files.get(pagesize * index + i));
					}
				}

			}

			SimpleAdapter sa = new SimpleAdapter(this, nowfiles, R.layout.file,
					new String[] { "filename" }, new int[] { R.id.filename });
			listView.setAdapter(sa);
		}
	}

	/**
	 * Ceiling division of files.size() by pagesize: 12 files give 12 / 5 + 1 = 3 pages, 10 give 2,
	 * and 0 gives 0.
	 */
	public void setPageCount() {
		totalpage = 0;

		if (files.size() != 0) {
			if ((files.size() % pagesize) == 0) {
				totalpage = files.size() / pagesize;
			} else {
				totalpage = (files.size() / pagesize) + 1;
			}
		}
	}

	/**
	 * Accepts jpg, png, txt, doc, docx, xls, 3gp, mp4 and mp3 in any letter case, the same set
	 * openFile opens.
	 */
	public boolean checkfilename(String filename) {
		// Same extension rule as openFile: the text after the last '.', or the whole name when
		// there is none.
		int dex = filename.lastIndexOf(".") + 1;

		String type = filename.substring(dex);
		if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png")) {

			return true;
		} else if (type.equalsIgnoreCase("txt")) {

			return true;
		} else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {

			return true;

		} else if (type.equalsIgnoreCase("xls")) {

			return true;
		} else if (type.equalsIgnoreCase("3gp") || type.equalsIgnoreCase("mp4")) {

			return true;
		} else if (type.equalsIgnoreCase("mp3")) {

			return true;
		} else {

			return false;
		}
	}
}
