/*
 * Lists a candidate's exam discipline violation records for the id passed in the "weijiid" extra,
 * and opens WeiJiInfoList to add a new record or edit a tapped one. Each onResume starts an
 * AsyncTask: onPreExecute shows a spinner, doInBackground posts to the list endpoint and parses
 * the JSON into maps, and onPostExecute either rebuilds the ListView or clears it and toasts
 * errormes. The fields source, errormes, pdialog and weijiid are shared by the background fetch
 * and the UI callbacks. errormes is written on the worker thread and read afterwards in
 * onPostExecute.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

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

//考生违纪违规情况
public class WeiJiList extends MyActivity {
	private LinearLayout myview;
	private ProgressDialog pdialog;
	private String weijiid;
	/**
	 * Row index given to setSelectionFromTop after each rebuild. It starts at 0.
	 */
	private int nowplace = 0;
	private ListView lv;
	/**
	 * Message toasted when a fetch yields no rows. getWeiJiList overwrites it with the server's
	 * errorMessage or with a fixed no-data or failure text.
	 */
	private String errormes = "";
	private WeiJiAdapter sa;
	/**
	 * Rows behind the adapter. They are replaced only when a fetch returns at least one row, and a
	 * tapped row is looked up here by its position.
	 */
	public ArrayList<HashMap<String, Object>> source;
	/**
	 * The base URL ends in "?" so that getWeiJiList can append "Id=" and the id directly.
	 */
	private String WeiJiBaseUrl = "http://exam-service.example/KwglApi/kdInfo/shangbao_weijiList?";
	
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weijilist);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("违纪管理");
		Intent it = getIntent();
		// If the extra is absent, weijiid is null and string concatenation puts "Id=null" in the
		// request URL.
		weijiid = it.getStringExtra("weijiid");
		// init only wires the buttons. Loading happens in onResume, which follows onCreate, so the
		// list is fetched on first display.
		init();
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiJiList.this.finish();
			}
		});

		Button add = (Button) findViewById(R.id.addweiji);
		add.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank record with the same keys that getWeiJiList fills, so the editor reads
				// new and existing records alike. Here "sex" is the Integer 1, while fetched rows
				// store it as a String.
				HashMap<String,Object> info = new HashMap<String,Object>();
				info.put("describe", "");
				info.put("clresult", "");
				info.put("describecode", "");
				info.put("clresultcode", "");
				
				info.put("KsName", "");
				info.put("kdmc", "");
				info.put("kmname", "");
				info.put("name", "");
				info.put("zkzh", "");
				info.put("addUser", "");
				// New records default to this fixed exam type id and its matching display name.
				info.put("ExamType", "6F4E903F-1CE2-4C67-A4B3-5B951549351C");
				info.put("ExamTypeName", "公务员考试");
				info.put("idcard", "");
				info.put("sex",1);
				info.put("company", "");
				info.put("clyj", "");
				info.put("teacher", "");
				info.put("zk", "");
				
				Intent it = new Intent(WeiJiList.this, WeiJiInfoList.class);
				it.putExtra("info", info);
				it.putExtra("weijiid", weijiid);
				// add=1 marks a new record. The row-tap path sends 0 together with a fetched map.
				it.putExtra("add", 1);//新增
				WeiJiList.this.startActivity(it);
			}
		});

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, so changes made in WeiJiInfoList appear when the user
		// returns.
		asyncGetWeiJilist();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// Back finishes the screen and reports the key as handled, so the superclass never
		// receives it.
		case KeyEvent.KEYCODE_BACK:// 点击返回键时的操作
			this.finish();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	public void setListView() {
		try {
			// Closes any spinner still open before rebuilding. onPostExecute has usually cleared
			// pdialog already.
			if (pdialog != null) {
				pdialog.cancel();
				pdialog.dismiss();
				pdialog = null;
			}
			// A fresh ListView and adapter replace the old ones in myview instead of being
			// updated.
			lv = new ListView(this);
			myview.removeAllViews();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			myview.addView(lv, params);
			
			sa = new WeiJiAdapter(getApplicationContext(),source);
			lv.setCacheColorHint(0);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(this.getResources().getDrawable(R.drawable.line2));// 下划线
			lv.setDividerHeight(1);
			lv.setAdapter(sa);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// A tap opens the record only when checkNetworkInfo returns true. Otherwise it
					// does nothing here.
					if(checkNetworkInfo(WeiJiList.this)){
						Intent it = new Intent(WeiJiList.this, WeiJiInfoList.class);
						// arg2 is the tapped position, which indexes source, the same list the
						// adapter was built from.
						it.putExtra("info", source.get(arg2));
						it.putExtra("weijiid", weijiid);
						it.putExtra("add", 0);
						WeiJiList.this.startActivity(it);
					}
				}
			});
			lv.setSelectionFromTop(nowplace, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showProDialog(final String mes) {
		// The latch makes the caller, which is onPreExecute on the UI thread, wait until show()
		// has run on the helper thread, so pdialog is set before the task proceeds.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				// The dialog gets its own thread and Looper. Dismissing the dialog quits that
				// looper, which ends the thread.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(WeiJiList.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为旋转的风格
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				// Being cancelable lets the back key hide the spinner early. The dismiss listener
				// still quits the looper.
				pdialog.setCancelable(true);
				pdialog.show();
				shown.countDown();
				Looper.loop();
			}
		});
		t.start();
		try {
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<HashMap<String, Object>> getWeiJiList() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		// For example, weijiid "12" gives the base URL plus "Id=12", which is passed through
		// MyToos.tranUrl before posting.
		String url = WeiJiBaseUrl + "Id=" + weijiid;
		url = MyToos.tranUrl(WeiJiList.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			// The body is read before the status check. A non-200 reply only produces the fixed
			// failure message.
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				JSONArray array = new JSONArray();
				JSONObject jb = new JSONObject(str);
				// A non-zero errorCode returns null, leaving the server's errorMessage in errormes
				// for the toast.
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					String nodata=jb.getString("result");
					// An empty "[]" result returns null rather than an empty list. onPostExecute
					// treats both the same and toasts the no-data text.
					if(nodata.equalsIgnoreCase("[]")){
						errormes="没有相关数据";
						newslist=null;
					}else{
						JSONArray jArr = jb.getJSONArray("result");
						if(jArr.toString().equalsIgnoreCase("[]")){
							errormes="没有相关数据";
							newslist=null;
						}else{
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i++) {
									HashMap<String, Object> exam = new HashMap<String, Object>();
									JSONObject jObj = jArr.getJSONObject(i);
									// Only Id is read as an int; every other field, including sex,
									// is read as a string. A missing key throws JSONException,
									// which fails the whole fetch.
									exam.put("Id", jObj.getInt("Id"));//考生违纪Id
									exam.put("describe", jObj.getString("describe"));//违纪违规情况中文表述
									exam.put("clresult", jObj.getString("clresult"));//处理结果中文表述
									exam.put("describecode", jObj.getString("describecode"));//违纪违规情况代码
									exam.put("clresultcode", jObj.getString("clresultcode"));//处理结果代码
									exam.put("KsName", jObj.getString("KsName"));//考试名称
									exam.put("kdmc", jObj.getString("kdmc"));//考点名称
									exam.put("kmname", jObj.getString("kmname"));//考场名称
									exam.put("name", jObj.getString("name"));//考生姓名
									exam.put("zkzh", jObj.getString("zkzh"));//准考证
									exam.put("addUser", jObj.getString("addUser"));//添加人
									exam.put("ExamType", jObj.getString("ExamType"));//考试码
									exam.put("ExamTypeName", jObj.getString("ExamTypeName"));//考试名称
									exam.put("idcard", jObj.getString("idcard"));//身份证
									exam.put("sex", jObj.getString("sex"));//性别
									exam.put("company", jObj.getString("company"));//单位
									exam.put("clyj", jObj.getString("clyj"));//处理依据
									exam.put("teacher", jObj.getString("teacher"));//监考老师
									exam.put("zk", jObj.getString("zk"));//主考
									newslist.add(exam);
								}
							} 
						}
					}
				} else {
					newslist = null;
				}
			} else {
				errormes = "获取违纪列表失败！";
				newslist = null;
			}
		} catch (Exception e) {
			System.out.println("get weijilist error happened  ");
			errormes = "获取违纪列表失败！";
			e.printStackTrace();
			newslist = null;
		}
		return newslist;
	}

	/**
	 * Truncates text to strlength characters plus "...". For example, "abcdef" with 4 gives
	 * "abcd...", while strings of 4 characters or fewer come back unchanged. A null str throws
	 * NullPointerException.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength) {
			temp = str.substring(0,strlength)+"...";
		}
		return temp;
	}
	
	public void asyncGetWeiJilist() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// Only a non-empty result replaces source. Otherwise the old source stays in the
				// field while the views are removed.
				if (result != null && result.size() > 0) {
					source = result;
					setListView();
				} else {
					myview.removeAllViews();// the last record may just have been deleted
					Toast.makeText(WeiJiList.this, errormes, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread and blocks until the helper thread has shown the spinner.
				showProDialog("请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return getWeiJiList();
			}
		};
		// Each call builds and starts a new task, so every resume issues its own request.
		mytask.execute();
	};

}
