/*
 * Loads and shows the file list of one report, whose id arrives as the shangbaoid extra. Every
 * onResume reloads: asyncGetFilelist shows a spinner, runs getFileList off the main thread, then
 * dismisses the spinner and either rebuilds the list view from source or clears it and shows
 * errormes in a toast. getFileList and that toast share errormes, which holds the reason for the
 * last failure.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

//文件管理：一个考点上报的附件
public class FileList extends MyActivity {
	private LinearLayout myview;
	private ProgressDialog pdialog;
	private String shangbaoid;
	private ListView lv;
	/**
	 * Set by getFileList on every failure path and read by onPostExecute for the toast; on success
	 * it holds the server's errorMessage.
	 */
	private String errormes = "";
	public ArrayList<HashMap<String, Object>> source;
	private String FileBaseUrl = "http://exam-service.example/KwglApi/kdInfo/shangbao_fileList?";

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kemusettings);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("文件管理");
		Intent it = getIntent();
		shangbaoid = it.getStringExtra("shangbaoid");
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileList.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		asyncGetFilelist();
	}

	public void setListView() {
		// A new ListView replaces whatever the container held, so each reload starts from a fresh
		// list bound to the latest source.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);
		// A cache color hint of 0 keeps the list background transparent while scrolling.
		lv.setCacheColorHint(0);
		lv.setDivider(this.getResources().getDrawable(R.drawable.line2));// 下划线
		lv.setDividerHeight(1);
		lv.setAdapter(new FileListAdapter(getApplicationContext(), source));
	}

	public void showProDialog(final String mes) {
		// The dialog runs on its own thread with its own Looper; dismissing it quits that Looper,
		// which ends the thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(FileList.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setMessage(mes);
				pdialog.setCancelable(true);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Looper.myLooper().quit();
					}
				});
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	public ArrayList<HashMap<String, Object>> getFileList() {
		ArrayList<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
		// The report id is appended as Id= and the whole URL is passed through MyToos.tranUrl
		// before the POST.
		String url = MyToos.tranUrl(FileList.this, FileBaseUrl + "Id=" + shangbaoid);
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpPost(url));
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			// The body is read before the status check, and any status other than 200 counts as a
			// failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				errormes = "获取文件列表失败！";
				return null;
			}
			JSONObject jb = new JSONObject(str);
			// errorMessage is stored even on success; a nonzero errorCode returns null, so the
			// server's own message is what the toast shows.
			errormes = jb.getString("errorMessage");
			if (jb.getInt("errorCode") != 0) {
				return null;
			}
			JSONArray jArr = jb.getJSONArray("result");
			// An empty result is treated as a failure with a no-data message, so the list is
			// cleared instead of shown empty.
			if (jArr.length() == 0) {
				errormes = "没有相关数据";
				return null;
			}
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				HashMap<String, Object> file = new HashMap<String, Object>();
				// Every element needs Id as an int plus the three string fields; a missing key
				// throws into the catch, and the whole list fails.
				file.put("Id", jObj.getInt("Id"));
				file.put("FileName", jObj.getString("FileName"));// 文件名
				file.put("FileSize", jObj.getString("FileSize"));// 大小
				file.put("uploaduser", jObj.getString("uploaduser"));// 上传人
				files.add(file);
			}
		} catch (Exception e) {
			errormes = "获取文件列表失败！";
			e.printStackTrace();
			return null;
		}
		return files;
	}

	public void asyncGetFilelist() {
		new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPreExecute() {
				showProDialog("请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				return getFileList();
			}

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				// pdialog is set to null after dismissing, so the next load starts with a fresh
				// dialog.
				if (pdialog != null) {
					pdialog.dismiss();
					pdialog = null;
				}
				if (result != null) {
					source = result;
					setListView();
				} else {
					myview.removeAllViews();
					Toast.makeText(FileList.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
