/*
 * Reads the latest version string from a text file on the server. When it differs from the
 * installed versionName, it offers or starts a download of the matching APK into the app cache and
 * then opens the system installer. asyncGetversion runs getVersion off the UI thread and passes
 * the result to showUpdate. showUpdate either asks the user or calls asyncDownLoad directly,
 * depending on the stored update-notice flag. asyncDownLoad shares prodialog, filesize and isStop
 * with the handler and the cancel button: the handler shows the dialog, the copy loop reports
 * progress into it, and the cancel button sets isStop to end the loop. A downloaded file is kept
 * only when its signing certificates match those of the installed app.
 */
package com.zenretec.version;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

public class AutoUpdate {

	private ProgressDialog prodialog;

	/**
	 * Base of the download URL; asyncDownLoad appends the version and ".apk" to it.
	 */
	private String apkurl = "http://updates.example/ksb/download/KWT";

	/**
	 * Byte length the server reports for the current download; set in the background task and read
	 * when the progress dialog is updated.
	 */
	private int filesize = 0;

	/**
	 * Set by the dialog's cancel button or by a download failure; the copy loop checks it to stop,
	 * and onPostExecute checks it to skip installing.
	 */
	private boolean isStop = false;

	/** 进度条与通知ui刷新的handler和msg常量 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// what 0 configures and shows the dialog created in onPreExecute and wires its cancel
			// button to isStop; what 1 resets the bar's range to filesize.
			switch (msg.what) {
			case 0:
				prodialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条为水平样式
				prodialog.setTitle("");// 设置ProgressDialog 标题
				prodialog.setMessage("文件下载中...");
				prodialog.setIndeterminate(false);// 设置ProgressDialog 的进度条是否不明确
				prodialog.setCancelable(true);// 设置ProgressDialog
												// 是否可以按退回按键取消
				prodialog.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
						isStop = true;
					}
				});
				prodialog.show();
				break;
			case 1:
				prodialog.setMax(filesize);
				prodialog.setProgress(0);
				break;
			}
		}
	};

	/**
	 * 从服务器读取版本信息，第二行包含是否提示更新的设置
	 * @param context
	 * @return
	 */
	public String getVersion(Context context) {
		String str_return = "";

		if (!MyActivity.checkNetworkInfo(context)) {// 无可用网络时返回空串
			return str_return;
		}

		try {
			URL url = new URL("http://updates.example/ksb/download/versioninfo.txt");
			URLConnection uconn = url.openConnection();
			InputStream input = uconn.getInputStream();
			// The file is read as GB2312 text. The first line is returned as the version string;
			// the second line, after its first seven characters, goes to Boolean.valueOf, so only
			// a case-insensitive "true" turns the prompt on.
			BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));

			str_return = br.readLine();
			String l2 = br.readLine();
			if (l2.length() > 0) {
				String update = l2.substring(7);
				MyToos.setUpdateNotice(context, Boolean.valueOf(update));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null second line, yields an empty string even if the first
			// line was already read.
			str_return = "";
		}
		return str_return;
	}

	public void asyncGetversion(final Context context) {
		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				Log.v("KWT", "服务端版本号：" + result);
				// Only results containing "v=" are used. substring(2) drops the first two
				// characters, so "v=2.1" becomes "2.1". Any difference from the installed
				// versionName, older or newer, triggers showUpdate.
				if (result != null && !result.equalsIgnoreCase("") && result.contains("v=")) {
					final String version = result.substring(2);
					try {

						// 获取当前版本号
						PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
						String nowversion = pinfo.versionName;
						if (!version.equalsIgnoreCase(nowversion)) {
							showUpdate(context, version);
						}

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = getVersion(context);
				return result;
			}

		};
		mytask.execute();
	}

	public void download(final Context context) {
		File cacheDir = context.getCacheDir();
		final String s = cacheDir + "/temp.apk";
	}

	public void asyncDownLoad(final Context context, final String version) {

		File cacheDir = context.getCacheDir();
		// The cached-copy check and the download both use this fixed path, so only one APK is kept
		// at a time.
		final String cachePath = cacheDir + "/temp.apk";

		AsyncTask<Void, Integer, Boolean> mytask = new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {
				// The dialog is only created here; the handler's what 0 branch styles and shows
				// it.
				prodialog = new ProgressDialog(context);
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);

			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// -12 is the marker published once the content length is known; it sets the bar's
				// maximum before any bytes arrive. Every other value is the running byte count.
				if (values[0] == -12) {
					prodialog.setMax(filesize);
					prodialog.setProgress(0);
				} else {
					prodialog.setProgress(values[0]);
					prodialog.setMessage("文件下载中..." + formSize(values[0]) + "/" + formSize(filesize));
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				prodialog.cancel();
				prodialog.dismiss();
				if (result) {
					if (!isStop) {
						chmod("644", cachePath);
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.setDataAndType(Uri.parse("file://" + cachePath), "application/vnd.android.package-archive");
						context.startActivity(it);
					}
				} else {
					Toast.makeText(context, "下载失败！！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				int downloadsize = 0;

				File file = new File(cachePath);
				if (file.exists()) {// 如果文件存在
					// A zero-length file is deleted. So is a file that getPackageArchiveInfo
					// cannot parse, because the null pinfo throws and the catch deletes it.
					if (file.length() > 0) {
						// 已缓存的安装包版本一致时直接使用，否则删除后重新下载
						try {
						PackageInfo pinfo = context.getPackageManager().getPackageArchiveInfo(cachePath,
								PackageManager.GET_META_DATA);
						String nowversion = pinfo.versionName;
						if (version.equalsIgnoreCase(nowversion) && hasSameSignature(context, cachePath)) {
							return true;
						}
						else
							file.delete();
						} catch (Exception e) {
							e.printStackTrace();
							file.delete();
						}

					}else {
						file.delete();
						
					}
				}

				try {
					String makeurl = apkurl + version + ".apk";
					Log.v("KWT", "开始下载..." + makeurl);
					URL myURL = new URL(makeurl);
					URLConnection conn = myURL.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					// getContentLength returns -1 when no length is sent, so such a response fails
					// the check below.
					filesize = conn.getContentLength();
					Log.v("KWT", "下载文件大小..." + filesize);
					if (filesize <= 0)
						return false;
					if (is == null) {
						return false;
					}
					publishProgress(-12);
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int numread = 0;
					// Copies in 1 KB chunks and publishes the cumulative count after each one. A
					// cancel takes effect only after the current chunk is written, which leaves a
					// partial file.
					while ((numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						downloadsize += numread;
						publishProgress(downloadsize);
						if (isStop) {
							break;
						}
					}
					is.close();
					fos.close();
					// A cancelled download skips the signature check and returns true, but
					// onPostExecute does not install it because isStop is set. A completed
					// download with a different signer is deleted.
					if (!isStop && !hasSameSignature(context, cachePath)) {
						file.delete();
						return false;
					}
					return true;
				} catch (Exception ex) {
					ex.printStackTrace();
					prodialog.cancel();
					prodialog.dismiss();

					isStop = true;
					return false;
				}

			}

		};
		mytask.execute();

	}

	/**
	 * Returns true only when the archive's signature array equals the installed app's, element by
	 * element in the same order. A null archive, an empty or missing signature list, or any
	 * exception gives false.
	 */
	private static boolean hasSameSignature(Context context, String archivePath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs chmod as a separate process and returns without waiting for it; an IOException from
	 * exec is only logged.
	 */
	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showUpdate(final Context context, final String version) {
		// When the stored update-notice flag is true the user chooses in a dialog, and its cancel
		// item has no click action; otherwise the download starts without asking.
		if (MyToos.getUpdateNotice(context)) {
			ArrayList<DialogItem> items = new ArrayList<DialogItem>();
			items.add(new DialogItem("考务通有新版本请升级！", R.layout.custom_dialog_title));
			items.add(new DialogItem("升级", R.layout.custom_dialog_middle) {
				@Override
				public void onClick() {
					asyncDownLoad(context, version);
				}
			});
			items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
			Tools.createCustomDialog(context, items, R.style.CustomDialogNew);
		} else {
			asyncDownLoad(context, version);
		}
	}

	/**
	 * Integer division truncates before scaling. 500 gives "500b". 1536 gives 1536/1024 = 1, so
	 * "1.0K". 3145728 gives 3072 KB, then 3.0, so "3.0M".
	 */
	public static String formSize(int size) {
		double kbint = size / 1024;
		String temp = "";
		if (kbint >= 1) {
			double MBint = kbint / 1024;
			DecimalFormat df = new DecimalFormat("0.0");
			if (MBint >= 1)
				temp = df.format(MBint) + "M";
			else {
				double byteN = size / 1024;
				temp = df.format(kbint) + "K";
			}
		} else
			temp = size + "b";
		return temp;
	}

}
