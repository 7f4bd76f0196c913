/*
 * Lets the user pick an exam area from a two-level list fetched over HTTP and returns the choice
 * to the caller. Each resume requests the root node on a background task. getBaseData turns the
 * JSON reply into a one-entry first-level list and fills source2 with that entry's children.
 * onPostExecute then copies the names into the string arrays and rebinds both spinners. Choosing
 * an item in either spinner updates selectedid, selectedname and selectedleaf, which the save
 * button stores through MyToos and returns in the result intent. The two source lists are static,
 * so every instance of the screen shares them.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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

public class CitySelection extends MyActivity {
	/**
	 * Display names for spinner1 and spinner2, built from source and source2 in the same order, so
	 * a spinner position indexes the name array and its source list alike.
	 */
	private String[] sourcename;
	private String[] sourcename2;

	/**
	 * First-level rows, each holding id, text and isleaf. After a root load, index 0 of source2 is
	 * the 请选择 placeholder with id -1.
	 */
	public static ArrayList<HashMap<String, Object>> source;
	public static ArrayList<HashMap<String, Object>> source2;
	private ListView lv;
	private LinearLayout myview;
	private int nowplace = 0;
	/**
	 * Written by getBaseData on the background thread and shown as a toast by onPostExecute when a
	 * load yields no rows.
	 */
	private String errormes = "";
	/**
	 * The current choice as strings: id and isleaf come from an Integer and a Boolean via
	 * toString, e.g. "12" and "true".
	 */
	private String selectedname;
	private String selectedid;
	private String selectedleaf;
	private ProgressDialog pdialog;

	/**
	 * The node id is appended directly, so node "root" gives a URL ending in ?node=root;
	 * getBaseData passes the result through MyToos.tranUrl.
	 */
	private String BaseUrl = "http://exam.example/KwglApi/kaodianSetting/ListByTree?node=";

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cityselection);
		init();
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The back button returns result code 0 with no intent, and save uses the same
				// code, so only the presence of the intent tells the two apart.
				setResult(0, null);
				finish();
			}
		});
		Button save = (Button) findViewById(R.id.savecity);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stores the chosen area and resets the saved exam site to empty strings, then
				// returns id, text and leaf as extras.
				MyToos.SaveKaoqu(CitySelection.this, selectedname, selectedid,
						selectedleaf);
				MyToos.SaveKaoDian(CitySelection.this, "", "");
				Intent it = new Intent();
				Bundle b = new Bundle();
				b.putString("id", selectedid);
				b.putString("text", selectedname);
				b.putString("leaf", selectedleaf);
				it.putExtras(b);
				setResult(0, it);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen reloads the root and rebinds both
		// spinners, which fires spinner1's listener again for position 0.
		asyncGeCityInfo("root");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// The hardware back key finishes without calling setResult, unlike the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Keeps the dialog in pdialog so onPostExecute can close it; it is cancelable, so the user can
	 * hide it while the request continues.
	 */
	public void showProDialog(final String mes) {
		pdialog = new ProgressDialog(CitySelection.this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setTitle("");
		pdialog.setMessage(mes);
		pdialog.setIndeterminate(false);
		pdialog.setCancelable(true);
		pdialog.show();
	}

	// 获取城市数据列表
	public void asyncGeCityInfo(final String node) {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				// Root results replace source and rebind both spinners, using the source2 that
				// getBaseData already filled from the children; results for other nodes replace
				// source2 only.
				if (result != null && result.size() > 0) {
					if (node.equalsIgnoreCase("root")) {
						source = result;
						setDataSp1();
						setDataSp2();
						setSpdata1();
						setSpdata2();
					} else {
						source2 = result;
						setDataSp2();
						setSpdata2();
					}
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}

				} else {
					// The error toast appears only while the dialog is still referenced.
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
						Toast.makeText(CitySelection.this, errormes, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在城市列表请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {

				// Runs off the UI thread; errormes and, for root, source2 are set here before
				// onPostExecute reads them.
				ArrayList<HashMap<String, Object>> data = getBaseData(node);
				return data;
			}
		};
		mytask.execute();
	}

	public void setDataSp1() {
		// When source is null or empty, sourcename keeps its previous value.
		if (source != null && source.size() != 0) {
			sourcename = new String[source.size()];
			for (int i = 0; i < source.size(); i++) {
				sourcename[i] = source.get(i).get("text").toString();
			}
		}
	}

	public void setDataSp2() {
		sourcename2 = new String[0];// a leaf area has no children to offer
		if (source2 != null && source2.size() != 0) {
			sourcename2 = new String[source2.size()];
			for (int i = 0; i < source2.size(); i++) {
				sourcename2[i] = source2.get(i).get("text").toString();
			}
		}
	}

	// 设置列表数据适配器
	public void setSpdata1() {
		Spinner datatype = (Spinner) findViewById(R.id.spinner1);
		// 将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sourcename);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		datatype.setAdapter(adapter);
		// 添加事件Spinner事件监听
		datatype.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Copies the picked row into the selection; any position other than 0 loads that
				// row's children into spinner2. After a root load, source holds one row, so only
				// position 0 occurs.
				selectedid = source.get(arg2).get("id").toString();
				selectedname = source.get(arg2).get("text").toString();
				selectedleaf = source.get(arg2).get("isleaf").toString();
				if (arg2 != 0)
					asyncGeCityInfo(selectedid);

			}

			public void onNothingSelected(AdapterView<?> arg0) {
				selectedid = source.get(0).get("id").toString();
				selectedname = source.get(0).get("text").toString();
				selectedleaf = source.get(0).get("isleaf").toString();
			}
		});
	}

	// 设置列表数据适配器
	public void setSpdata2() {
		Spinner datatype = (Spinner) findViewById(R.id.spinner2);
		// 将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sourcename2);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		datatype.setAdapter(adapter);
		// 添加事件Spinner事件监听
		datatype.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position 0 is skipped; after a root load it is the 请选择 placeholder, so the
				// selection stays on the first-level row.
				if (arg2 != 0) {
					selectedid = source2.get(arg2).get("id").toString();
					selectedname = source2.get(arg2).get("text").toString();
					selectedleaf = source2.get(arg2).get("isleaf").toString();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	public static String cutStr(String str, int strlength) {
		// Keeps the first strlength characters and appends "..." only when the string is longer,
		// e.g. ("abcdef", 3) gives "abc..." and ("abc", 3) returns "abc" unchanged.
		String temp = str;
		if (temp.length() > strlength)
			temp = str.substring(0, strlength) + "...";
		return temp;
	}

	public ArrayList<HashMap<String, Object>> getBaseData(String node) {
		// Returns null on failure or an empty reply, which onPostExecute treats as an error. The
		// status code is checked only after the body has been read.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();// 第一级缓存

		ArrayList<HashMap<String, Object>> data2 = new ArrayList<HashMap<String, Object>>();// 第二级缓存

		String url = BaseUrl + node;
		url = MyToos.tranUrl(this, url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				// A literal [] reply sets the no-data message; otherwise the body is parsed as a
				// JSON array.
				if (str.equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
					data = null;
				} else {
					JSONArray jArr = new JSONArray(str);
					// This path leaves errormes as an earlier call set it; it starts out empty.
					if (jArr.length() <= 0) {
						data = null;
					} else {
						// Root reply: only the first object is read, and it becomes the sole
						// first-level row. Its children fill source2 directly, with the 请选择 row
						// (id -1, leaf true) in front; with no children, source2 becomes null, so
						// setDataSp2 yields an empty list.
						if (node.equalsIgnoreCase("root")) { // 初次加载
							// 省市数据
							JSONObject jb = jArr.getJSONObject(0);
							HashMap<String, Object> exam = new HashMap<String, Object>();
							exam.put("id", jb.getInt("id"));
							exam.put("text", jb.getString("text"));
							exam.put("isleaf", jb.getBoolean("leaf"));
							data.add(exam);
							// 市集群
							JSONArray jArr2 = jb.getJSONArray("children");
							if (!jArr2.toString().equalsIgnoreCase("[]")) {
								HashMap<String, Object> exam3 = new HashMap<String, Object>();
								exam3.put("id", -1);
								exam3.put("text", "请选择");
								exam3.put("isleaf", true);
								data2.add(exam3);
								for (int i = 0; i < jArr2.length(); i++) {
									HashMap<String, Object> exam2 = new HashMap<String, Object>();
									JSONObject jObj = jArr2.getJSONObject(i);
									exam2.put("id", jObj.getInt("id"));
									exam2.put("text", jObj.getString("text"));
									exam2.put("isleaf", jObj.getBoolean("leaf"));
									data2.add(exam2);
								}
								source2 = data2;
							} else
								source2 = null;

						} else {
							// Child reply: every object is added in order, with no placeholder.
							if (jArr.toString().equalsIgnoreCase("[]")) {
								data = null;
							} else {
								for (int i = 0; i < jArr.length(); i++) {
									HashMap<String, Object> exam2 = new HashMap<String, Object>();
									JSONObject jObj = jArr.getJSONObject(i);
									exam2.put("id", jObj.getInt("id"));
									exam2.put("text", jObj.getString("text"));
									exam2.put("isleaf", jObj.getBoolean("leaf"));
									data.add(exam2);

								}
							}
						}

					}
				}
			} else {
				errormes = "获取考区失败！";
				data = null;
			}
		} catch (Exception e) {
			System.out.println("get citylist error happened  ");
			errormes = "获取考区列表失败！";
			e.printStackTrace();
			data = null;
		}

		return data;
	}
}
