/*
 * Shows one violation record for an exam candidate, lets the user edit or add it, and saves or
 * deletes it on the server through form POSTs. The record arrives as the info map, and its fields
 * fill the text boxes. Four spinners then load one after another: first exam type, then sex, then
 * violation description codes, then handling result codes. Each selection writes its id or text
 * back into info and may start the next load. Every load, save and delete runs as an AsyncTask
 * whose onPreExecute shows the shared progress dialog and whose onPostExecute closes it.
 * getweijiinfostr collects the text boxes and info into the POST parameters for saving.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeiJiInfo extends MyActivity {

	/**
	 * The record being shown. Spinner listeners write ExamType, sex, describe, describecode,
	 * clresult and clresultcode into it, and getweijiinfostr reads those keys back when saving.
	 */
	private HashMap<String, Object> info;
	private EditText kaoshengname, zkzh, company, describe, clyj, clresult,
			teachers, zk, idcard;
	private ListView lv;
	public static ArrayList<HashMap<String, Object>> source;
	private Spinner spiner_kstype, spiner_sex, spinner_describe,
			spinner_clresult;
	/**
	 * Id/text option lists for the exam type, sex, description and result spinners, in that order.
	 * Each list index equals the position of the same entry in its spinner, so listeners look up
	 * the chosen item by position.
	 */
	public ArrayList<HashMap<String, Object>> source1, source2, source3,
			source4;

	/**
	 * The URLTYPE values choose the list that getSpinerData loads. The TAG values compare against
	 * tag to tell editing from adding.
	 */
	private static final int URLTYPE_KSTYPE = 0, URLTYPE_DESCRIBE = 1,
			URLTYPE_CLRESULT = 2, URLTYPE_SEX = 3, TAG_EDIT = 0, TAG_ADD = 1;
	/**
	 * The one progress dialog in use. showProDialog creates it on a worker thread, and each
	 * onPostExecute closes it and sets it back to null.
	 */
	private ProgressDialog pdialog;
	/**
	 * Display texts built from source1 to source4 and passed to the spinner adapters.
	 */
	private String[] source_kstype, source_sex, source_describe, source_clresult;
	/**
	 * The last message set by the network methods. The onPostExecute handlers show it in a toast
	 * when a call fails.
	 */
	private String errormes = "";
	private String BaseUrl = "http://kwgl.example/KwglApi/kdInfo/";
	private LinearLayout myview;
	/**
	 * weijiid is sent as kdContainks when saving. examtypeid is appended to the description and
	 * result code URLs, so it must be set by an exam type selection before those lists load.
	 */
	private String weijiid, examtypeid;
	private int tag;
	
	@Override
	public void onCreate() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weijiinfo);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("违纪情况处理");
		// init reads nine keys from this map with get(...).toString(), so each of those keys must
		// be present with a non-null value.
		info = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"info");
		weijiid = getIntent().getStringExtra("weijiid");
		// The default of 0 equals TAG_EDIT, so an intent without the add extra opens in edit mode.
		// That shows the delete button and saves to the edit URL with the record's Id.
		tag = getIntent().getIntExtra("add", 0);
		init();

	}

	public void init() {

		myview = (LinearLayout) findViewById(R.id.mylayout);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});

		Button save = (Button) findViewById(R.id.saveinfo);
		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// 保存信息
				List<NameValuePair> paramter = getweijiinfostr();
				// A null list means a required field was empty and a toast has already named it,
				// so nothing is sent.
				if (paramter != null)
					asyncSaveInfo(paramter);

			}

		});

		Button delete = (Button) findViewById(R.id.deleteinfo);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The record is deleted only after the user confirms in this dialog. The negative
				// button just closes the dialog.
				Dialog ad = new AlertDialog.Builder(WeiJiInfo.this).setTitle(
						"您确认删除该违纪信息吗？").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// 删除信息
								asyncDeleteInfo();
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();

								dialog.dismiss();
							}
						}).create();
				ad.show();
			}

		});

		// A new record has no Id on the server, so there is nothing to delete.
		if (tag == TAG_ADD) {
			delete.setVisibility(View.GONE);
		}

		kaoshengname = (EditText) findViewById(R.id.kaoshengname);
		zkzh = (EditText) findViewById(R.id.zkzh);
		company = (EditText) findViewById(R.id.company);
		describe = (EditText) findViewById(R.id.describe);
		clyj = (EditText) findViewById(R.id.clyj);
		clresult = (EditText) findViewById(R.id.clresult);
		teachers = (EditText) findViewById(R.id.teachers);
		zk = (EditText) findViewById(R.id.zk);
		idcard = (EditText) findViewById(R.id.idcard);

		spiner_kstype = (Spinner) findViewById(R.id.spinner_kstype);
		spiner_sex = (Spinner) findViewById(R.id.spinner_sex);
		spinner_describe = (Spinner) findViewById(R.id.spinner_describe);
		spinner_clresult = (Spinner) findViewById(R.id.spinner_clresult);

		// These fields come straight from the record. The description and result boxes are shown
		// or hidden later, depending on the exam type.
		kaoshengname.setText(info.get("name").toString());
		zkzh.setText(info.get("zkzh").toString());
		company.setText(info.get("company").toString());
		describe.setText(info.get("describe").toString());
		clyj.setText(info.get("clyj").toString());
		clresult.setText(info.get("clresult").toString());
		teachers.setText(info.get("teacher").toString());
		zk.setText(info.get("zk").toString());
		idcard.setText(info.get("idcard").toString());

		// This must run after kaoshengname is looked up, because its window token is used to hide
		// the keyboard.
		closeKeyBoard();
		// Starts the spinner chain. Selecting an exam type leads on to the sex, description and
		// result lists.
		asyncGetKSType();
	}

	public void closeKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例
		imm.hideSoftInputFromWindow(kaoshengname.getWindowToken(), 0);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// 返回键关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Back closes the page and consumes the key. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;

	}

	// 显示正在加载对话框
	public void showProDialog(final String mes) {

		// The latch lets the caller wait until the dialog is actually showing before it returns.
		final CountDownLatch shown = new CountDownLatch(1);
		// The dialog is built and shown on a new thread with its own Looper, so its messages run
		// on that thread. The dialog lives until it is dismissed.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				// A spinner still showing, as when a list is selected twice before its load
				// ends, is closed first so that no spinner is left without a task to close it.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}

				pdialog = new ProgressDialog(WeiJiInfo.this);
				// Dismissing the dialog quits this thread's looper, which ends Looper.loop() and
				// lets the thread finish.
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);// 设置进度条是否为不明确
				pdialog.setCancelable(true);// 设置进度条是否可以按退回键取消
				pdialog.show();
				// The latch is released before Looper.loop(), because loop() does not return until
				// the dialog is dismissed.
				shown.countDown();
				Looper.loop();
			}
		});
		t.start();
		try {
			// This blocks the calling thread, which is the UI thread when called from
			// onPreExecute, until the countDown above.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void asyncSaveInfo(final List<NameValuePair> params1) {

		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			// Closing and clearing pdialog first lets the next showProDialog start from null.
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// True only when the server answered HTTP 200 with errorCode 0. On success the
				// page closes; otherwise errormes is shown.
				if (result) {

					Toast.makeText(WeiJiInfo.this, "违纪上报成功", Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					Toast.makeText(WeiJiInfo.this, errormes, Toast.LENGTH_SHORT)
							.show();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在保存违纪信息请稍后...");
			}

			protected Boolean doInBackground(Void... params) {
				return saveInfo(params1);
			}
		};
		mytask.execute();
	}

	public Boolean saveInfo(List<NameValuePair> params) {

		String url = null;
		// Editing posts to editweijiInfo with the record's Id in the query. Adding posts to
		// addweijiInfo.
		if (tag == TAG_EDIT) {
			url = BaseUrl + "editweijiInfo?Id=" + info.get("Id").toString();
		} else {
			url = BaseUrl + "addweijiInfo?";
		}

		Boolean b = false;
		// The URL passes through MyToos.tranUrl before the request is built.
		url = MyToos.tranUrl(WeiJiInfo.this, url);
		System.out.println(url);
		System.out.println(params);
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(url);
			if (params != null)
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			System.out.println(str);
			// Only an HTTP 200 body is parsed. With any other status b stays false and errormes is
			// not changed here.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				// The server's errorMessage is stored even on success. A nonzero errorCode gives
				// false.
				b = error == 0 ? true : false;

			} else {

			}
		} catch (Exception e) {
			System.out.println("get quekaoxinxi error happened  ");
			// Any failure, from the network or from JSON parsing, gives false with this fixed
			// message.
			errormes = "保存缺考信息失败！";
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Posts a delete for the record's Id with no body, then reads the result the same way saveInfo
	 * does. It returns true only for HTTP 200 with errorCode 0.
	 */
	public Boolean deleteInfo() {

		String url = null;

		url = BaseUrl + "deleteweijiInfo?Id=" + info.get("Id").toString();

		Boolean b = false;
		url = MyToos.tranUrl(WeiJiInfo.this, url);
		System.out.println(url);
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			System.out.println(str);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				b = error == 0 ? true : false;

			} else {

			}
		} catch (Exception e) {
			System.out.println("get deleteweiji error happened  ");
			errormes = "删除违纪信息失败！";
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Returns the field label for indexes 0 to 9, and an empty string for any other index.
	 */
	public String getTitle(int index) {
		String title = "";
		switch (index) {
		case 0:
			title = "考点名称";
			break;
		case 1:
			title = "考点地址";
			break;
		case 2:
			title = "经度";
			break;
		case 3:
			title = "纬度";
			break;
		case 4:
			title = "主考姓名";
			break;
		case 5:
			title = "主考职务";
			break;
		case 6:
			title = "主考电话";
			break;
		case 7:
			title = "副主考姓名";
			break;
		case 8:
			title = "副主考电话";
			break;
		case 9:
			title = "最大教室数";
			break;
		}
		return title;
	}

	/**
	 * Stores mes in info under qkrs.
	 */
	public void changeInfo(String mes) {
		info.put("qkrs", mes);

	}

	/**
	 * True only if data parses as a decimal int. For example, "12" and "-3" give true, while
	 * "1.5", "", null and "3000000000" give false, because the last is beyond the int range.
	 */
	public boolean isIntData(String data) {
		boolean b = false;
		try {
			@SuppressWarnings("unused")
			Integer v = Integer
					.parseInt(data);
			b = true;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Loads the exam type list and runs on the UI thread. On a non-empty result it fills and binds
	 * the exam type spinner; on an empty or null result it shows errormes.
	 */
	public void asyncGetKSType() {

		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				try {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					// A null or empty list leaves the spinner as it was and shows the message that
					// getSourceData set.
					if ((result != null) && (result.size() > 0)) {
						source1 = result;
						setDataSp1();
						setSpdata1();
					} else
						Toast.makeText(WeiJiInfo.this, errormes,
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在获取考试类别请稍后...");
			}

			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {

				return getSpinerData(URLTYPE_KSTYPE);
			}
		};

		mytask.execute();
	}

	/**
	 * Loads the two fixed sex entries without a network call. After that the sex spinner's
	 * selection can start the description load.
	 */
	public void asyncGetSex() {

		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {

				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if ((result != null) && (result.size() > 0)) {
					source2 = result;
					setDataSp2();
					setSpdata2();
				} else
					Toast.makeText(WeiJiInfo.this, errormes, Toast.LENGTH_SHORT)
							.show();
			}

			protected void onPreExecute() {
				showProDialog("请稍后...");

			}

			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {

				return getSpinerData(URLTYPE_SEX);
			}
		};

		mytask.execute();
	}

	/**
	 * Loads the violation description codes for the current examtypeid.
	 */
	public void asyncGetDescribe() {

		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				try {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					if ((result != null) && (result.size() > 0)) {
						source3 = result;
						setDataSp3();
						setSpdata3();
					} else
						Toast.makeText(WeiJiInfo.this, errormes,
								Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在获取违纪情况记录...");
			}

			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {

				return getSpinerData(URLTYPE_DESCRIBE);
			}
		};

		mytask.execute();
	}

	/**
	 * Loads the handling result codes for the current examtypeid. Only the description selection
	 * listener or an exam type change triggers this.
	 */
	public void asyncGetCliResult() {

		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {

				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if ((result != null) && (result.size() > 0)) {
					source4 = result;
					setDataSp4();
					setSpdata4();
				} else
					Toast.makeText(WeiJiInfo.this, errormes, Toast.LENGTH_SHORT)
							.show();
			}

			protected void onPreExecute() {
				showProDialog("正在获取违纪情况处理结果...");
			}

			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {

				return getSpinerData(URLTYPE_CLRESULT);
			}
		};

		mytask.execute();
	}

	/**
	 * Maps a URLTYPE value to a URL and delegates to getSourceData. The description and result
	 * URLs differ only in typeId, 1 or 2, and both carry examtypeid.
	 */
	public ArrayList<HashMap<String, Object>> getSpinerData(int type) {

		String url = "";

		switch (type) {

		case (URLTYPE_KSTYPE):
			url = "http://kwgl.example/KwglApi/kdInfo/getExamType?";
			break;
		case (URLTYPE_DESCRIBE):
			url = "http://kwgl.example/KwglApi/kdInfo/shangbao_weijicode?typeId=1&ExamType="
					+ examtypeid;
			break;
		case (URLTYPE_CLRESULT):
			url = "http://kwgl.example/KwglApi/kdInfo/shangbao_weijicode?typeId=2&ExamType="
					+ examtypeid;
			break;
		case (URLTYPE_SEX):
			// A marker, not a URL. getSourceData answers it locally.
			url = "sex";
			break;

		}

		return getSourceData(url);
	}

	/**
	 * Returns a list of maps with id and text keys, or null when nothing usable came back. In that
	 * case errormes holds the reason.
	 */
	public ArrayList<HashMap<String, Object>> getSourceData(String url) {

		ArrayList<HashMap<String, Object>> list = null;

		// The sex list is fixed: id 1 and id 2, with Integer ids.
		if (url.equalsIgnoreCase("sex")) {
			list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> sex = new HashMap<String, Object>();
			sex.put("id", 1);
			sex.put("text", "男");
			HashMap<String, Object> sex2 = new HashMap<String, Object>();
			sex2.put("id", 2);
			sex2.put("text", "女");
			list.add(sex);
			list.add(sex2);
		} else {

			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			// For the exam type URL a local entry with id gwy goes first. A server answer of two
			// types therefore gives three entries, with gwy at position 0. The entry is returned
			// only if the server call also succeeds with data.
			if (url
					.equalsIgnoreCase("http://kwgl.example/KwglApi/kdInfo/getExamType?")) {
				HashMap<String, Object> exam = new HashMap<String, Object>();
				exam.put("id", "gwy");
				exam.put("text", "自定义");
				data.add(exam);
			}

			url = MyToos.tranUrl(WeiJiInfo.this, url);
			System.out.println(url);
			HttpPost httpPost;
			try {
				httpPost = new HttpPost(url);
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpResponse response = httpclient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				String str = EntityUtils.toString(entity);
				int status_code = response.getStatusLine().getStatusCode();
				if (status_code == HttpStatus.SC_OK) {

					JSONArray jArr = new JSONArray();
					JSONObject jb = new JSONObject(str);
					int error = jb.getInt("errorCode");
					errormes = jb.getString("errorMessage");

					// A nonzero errorCode leaves list null, with errormes holding the server's
					// message.
					if (error == 0) {
						// An empty result array counts as no data and gives null with a fixed
						// message.
						if (jb.getString("result").equalsIgnoreCase("[]")) {
							errormes = "没有相关数据";
						} else {
							JSONArray jArr1 = jb.getJSONArray("result");

							if (jArr1.toString().equalsIgnoreCase("[]")) {
								errormes = "没有相关数据";
							} else {
								if ((jArr1 != null) && (jArr1.length() > 0)) {
									for (int i = 0; i < jArr1.length(); i++) {

										HashMap<String, Object> exam = new HashMap<String, Object>();
										JSONObject jObj = jArr1
												.getJSONObject(i);
										exam.put("id", jObj.getString("id"));
										exam.put("text", jObj.getString("text"));
										data.add(exam);

									}
								}
								// list is assigned only after every item is read. An item without
								// a string id or text throws a JSONException, which is caught
								// below, so no partial list is returned.
								list = data;
							}
						}
					}

				} else {

					errormes = "获取数据失败！";

				}
			} catch (Exception e) {
				System.out.println("get conditionselection error happened  ");
				errormes = "获取数据失败！";
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Clears the adapter, then copies each entry's text into source_kstype in list order. An empty
	 * list leaves the spinner without an adapter.
	 */
	public void setDataSp1() {

		spiner_kstype.setAdapter(null);

		if ((source1 == null) || (source1.size() == 0)) {
			return;
		} else {
			source_kstype = new String[source1.size()];

			for (int i = 0; i < source1.size(); i++) {
				source_kstype[i] = source1.get(i).get("text").toString();
			}

		}
	}

	public void setDataSp2() {

		spiner_sex.setAdapter(null);

		if ((source2 == null) || (source2.size() == 0)) {
			return;
		} else {
			source_sex = new String[source2.size()];

			for (int i = 0; i < source2.size(); i++) {
				source_sex[i] = source2.get(i).get("text").toString();
			}

		}
	}

	public void setDataSp3() {

		spinner_describe.setAdapter(null);
		if ((source3 == null) || (source3.size() == 0)) {
			return;
		} else {
			source_describe = new String[source3.size()];
			for (int i = 0; i < source3.size(); i++) {
				source_describe[i] = source3.get(i).get("text").toString();
			}

		}

	}

	public void setDataSp4() {
		spinner_clresult.setAdapter(null);
		if ((source4 == null) || (source4.size() == 0)) {
			return;
		} else {
			source_clresult = new String[source4.size()];

			for (int i = 0; i < source4.size(); i++) {
				source_clresult[i] = source4.get(i).get("text").toString();
			}

		}
	}

	/**
	 * Binds source_kstype and installs the listener. It then preselects the entry whose id matches
	 * info's ExamType, ignoring case. With no match the spinner stays on its first entry.
	 */
	public void setSpdata1() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, source_kstype);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiner_kstype.setAdapter(adapter);

		spiner_kstype
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// The id is stored both in info, for saving, and in examtypeid, for
						// building the code URLs.
						info.put("ExamType", source1.get(arg2).get("id")
								.toString());
						examtypeid = source1.get(arg2).get("id").toString();
						// The gwy type uses free-text description and result boxes instead of the
						// code spinners.
						if (info.get("ExamType").toString().equalsIgnoreCase("gwy")) {
							spinner_describe.setVisibility(View.GONE);
							spinner_clresult.setVisibility(View.GONE);
							describe.setVisibility(View.VISIBLE);
							clresult.setVisibility(View.VISIBLE);

						} else {
							spinner_describe.setVisibility(View.VISIBLE);
							spinner_clresult.setVisibility(View.VISIBLE);
							describe.setVisibility(View.GONE);
							clresult.setVisibility(View.GONE);
							// On the first non-gwy selection the sex list loads first, and its
							// selection continues the chain. Later changes reload only the code
							// lists.
							if(source2 == null || source2.size() <= 0)
								asyncGetSex();
							else {
								// the violation and result codes belong to the exam type
								asyncGetDescribe();
								asyncGetCliResult();
							}
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		// With no stored exam type nothing is preselected.
		if ((info.get("ExamType") == null)
				|| (info.get("ExamType").toString().equalsIgnoreCase("")))
			return;

		// For example, if ExamType is "A" and source1 is [gwy, A], the loop selects position 1.
		for (int i = 0; i < source1.size(); i++) {
			if (info.get("ExamType").toString().equalsIgnoreCase(
					source1.get(i).get("id").toString())) {
				spiner_kstype.setSelection(i);
				return;
			}
		}

	}

	/**
	 * Binds the sex spinner and preselects the entry whose id matches info's sex, compared as
	 * strings.
	 */
	public void setSpdata2() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, source_sex);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiner_sex.setAdapter(adapter);

		spiner_sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The first sex selection also loads the description list if it is not loaded yet.
				info.put("sex", source2.get(arg2).get("id").toString());
				if(source3 == null || source3.size() <= 0)
					asyncGetDescribe();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		if ((info.get("sex") == null)
				|| (info.get("sex").toString().equalsIgnoreCase("")))
			return;

		// The ids are Integers compared through toString, so a stored sex of "2" selects position
		// 1.
		for (int i = 0; i < source2.size(); i++) {
			if (info.get("sex").toString().equalsIgnoreCase(
					source2.get(i).get("id").toString())) {
				spiner_sex.setSelection(i);
				return;
			}
		}

	}

	/**
	 * Binds the description spinner. Unlike the first two spinners, it preselects by matching
	 * text, because info holds the description text rather than its code.
	 */
	public void setSpdata3() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, source_describe);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_describe.setAdapter(adapter);
		spinner_describe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Both the text and the code are kept, because saving sends describe and
				// describecode.
				info.put("describe", source3.get(arg2).get("text").toString());
				info.put("describecode", source3.get(arg2).get("id")
						.toString());
				// The first description selection loads the result list if it is not loaded yet.
				if(source4 == null || source4.size() <= 0)
					asyncGetCliResult();

			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		if ((info.get("describe") == null)
				|| (info.get("describe").toString().equalsIgnoreCase("")))
			return;
		for (int i = 0; i < source3.size(); i++) {
			if (info.get("describe").toString().equalsIgnoreCase(
					source3.get(i).get("text").toString())) {
				spinner_describe.setSelection(i);
				return;
			}
		}

	}

	/**
	 * Binds the result spinner and preselects by text, as for the description spinner.
	 */
	public void setSpdata4() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, source_clresult);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_clresult.setAdapter(adapter);
		spinner_clresult.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				info.put("clresult", source4.get(arg2).get("text")
						.toString());
				info.put("clresultcode", source4.get(arg2).get("id")
						.toString());
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		if ((info.get("clresult") == null)
				|| (info.get("clresult").toString().equalsIgnoreCase("")))
			return;
		for (int i = 0; i < source4.size(); i++) {
			if (info.get("clresult").toString()
					.equalsIgnoreCase(
							source4.get(i).get("text").toString())) {
				spinner_clresult.setSelection(i);
				return;
			}
		}

	}

	
	/**
	 * Builds the save parameters, or returns null after a toast if a required field is empty. It
	 * expects info to hold sex and ExamType. For any type other than gwy, it also expects
	 * describe, clresult and their code keys.
	 */
	public List<NameValuePair> getweijiinfostr() {

		String name, sex, myidcard, mycompany, myzkzh, kdContainks, mydescribe, myclresult, describecode, clresultcode, myclyj, teacher, myzk, ExamType;
		
		List<NameValuePair> params = null;
		name = kaoshengname.getText().toString().trim();
		sex = info.get("sex").toString();
		myidcard = idcard.getText().toString().trim();
		mycompany = company.getText().toString().trim();
		myzkzh = zkzh.getText().toString().trim();
		kdContainks = weijiid;
		// For gwy the description and result come from the text boxes and are sent with empty
		// codes. For other types they come from the spinner selections stored in info.
		if (info.get("ExamType").toString().equalsIgnoreCase("gwy")) {
			mydescribe = describe.getText().toString().trim();
			myclresult = clresult.getText().toString().trim();
			describecode = "";
			clresultcode = "";
		} else {
			mydescribe = info.get("describe").toString();
			myclresult = info.get("clresult").toString();
			describecode = info.get("describecode").toString();
			clresultcode = info.get("clresultcode").toString();
		}
		myclyj = clyj.getText().toString().trim();
		teacher = teachers.getText().toString().trim();
		myzk = zk.getText().toString().trim();
		ExamType = info.get("ExamType").toString();

		// Checks run in this order: name, ID card, admission number, invigilating teacher, chief
		// examiner. Only the first empty one is reported. Company and clyj may be empty.
		if (name.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfo.this, "请输入考生姓名", Toast.LENGTH_SHORT)
					.show();
			return null;
		} else if (myidcard.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfo.this, "请输入考生身份证号", Toast.LENGTH_SHORT)
					.show();
			return null;
		} else if (myzkzh.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfo.this, "请输入考生准考证号", Toast.LENGTH_SHORT)
					.show();
			return null;
		} else if (teacher.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfo.this, "请输入监考老师", Toast.LENGTH_SHORT).show();
			return null;
		} else if (myzk.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfo.this, "请输入主考老师", Toast.LENGTH_SHORT).show();
			return null;
		}

		// All fourteen fields are always sent, including empty ones.
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("sex", sex));
		params.add(new BasicNameValuePair("idcard", myidcard));
		params.add(new BasicNameValuePair("company", mycompany));
		params.add(new BasicNameValuePair("zkzh", myzkzh));
		params.add(new BasicNameValuePair("kdContainks", kdContainks));
		params.add(new BasicNameValuePair("describe", mydescribe));
		params.add(new BasicNameValuePair("clresult", myclresult));
		params.add(new BasicNameValuePair("describecode", describecode));
		params.add(new BasicNameValuePair("clresultcode", clresultcode));
		params.add(new BasicNameValuePair("clyj", myclyj));
		params.add(new BasicNameValuePair("teacher", teacher));
		params.add(new BasicNameValuePair("zk", myzk));
		params.add(new BasicNameValuePair("ExamType", ExamType));

		return params;
	}

	
	/**
	 * Runs deleteInfo in the background between the progress dialog and its dismissal. On success
	 * it shows a toast and closes the page; on failure it shows errormes.
	 */
	public void asyncDeleteInfo() {

		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			protected void onPostExecute(Boolean result) {

				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result) {
					Toast.makeText(WeiJiInfo.this, "删除违纪信息成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(WeiJiInfo.this, errormes, Toast.LENGTH_SHORT)
							.show();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在删除违纪信息请稍后...");
			}

			protected Boolean doInBackground(Void... params) {
				return deleteInfo();
			}
		};

		mytask.execute();

	}
}
