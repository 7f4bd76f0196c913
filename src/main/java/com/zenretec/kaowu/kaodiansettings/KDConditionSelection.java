/*
 * Lets the user assemble query conditions (start and end date-time, an exam area, a keyword and a
 * query category) and returns them to the calling activity. Every condition lives in a field.
 * setListView copies the fields into the info map and rebuilds a five-row list through
 * KDConditionSelectionAdapter. Each row click opens the matching picker or dialog, whose callback
 * updates the field and calls setListView again. init loads a saved area and, when there is none,
 * fetches the first root node from the server in an AsyncTask; the save button packs all fields
 * into a result Bundle.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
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

public class KDConditionSelection extends MyActivity {
	private ListView lv;

	private LinearLayout myview;

	private KDConditionSelectionAdapter sa;

	private String selectedisleaf;//考区是否是叶子结点

	private String selectedkaoqu; //页面显示考区

	private String selectedkaoquid;//考区查询需要传入的参数

	private ProgressDialog pdialog;

	/**
	 * Snapshot of the current conditions, rebuilt on every setListView call; the adapter reads it
	 * by exactly the keys put there, so renaming a key here breaks the row display.
	 */
	private HashMap<String, Object> info;

	Calendar startTime;

	Calendar endTime;

	Button stardatebt;

	Button enddatebt;
	/**
	 * Parallel to datatypes: showSelectItem stores chaxunitems[i] as the query code and
	 * datatypes[i] as its label, so both arrays must keep the same length and order; picking the
	 * third label stores code "2".
	 */
	private String[] chaxunitems = {"-1","1","2","3"};
	/**
	 * Parallel to datatypes2 (ten entries each), but shifted: index 0 maps to "-1" and index i to
	 * i-1, so the third label stores code "1".
	 */
	private String[] chaxunitems2 = {"-1","0","1","2","3","4","5","6","7","8"};
	private String[] datatypes = {"全部数据","考试名称","考点名称","人员名称"};
	private String[] datatypes2 = {"全部数据","考点名称","考试名称","科目名称","考生姓名","准考证号","身份证号","违纪情况","处理结果","录入人员"};

	private String errormes = "";//获取考点错误返回信息

	private String selectedstartdate = "";//选择的开始日期

	private String selectedenddate = "";//选择的结束日期

	private String keywords = "";//搜索的关键字

	/**
	 * Default "-1" is index 0 of both code arrays, matching the default label below.
	 */
	private String chaxuntype = "-1";
	
	private String chaxuntypename = "全部数据";

	/**
	 * getBaseData appends "root" to request the top-level tree nodes.
	 */
	private String BaseUrl = "http://exam-api.example/KwglApi/kaodianSetting/ListByTree?node=";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 0 is the one this screen and area selection both use; a non-null data Intent
		// is what separates a real choice from a bare back press.
		if (resultCode == 0 && data != null) {
			Bundle b = data.getExtras();
			if (b != null) {
				try {
					// All three area fields are overwritten before the id is checked, so a result
					// with an empty id still replaces them and only the list refresh is skipped.
					selectedisleaf = b.getString("leaf");
					selectedkaoquid = b.getString("id");
					selectedkaoqu = b.getString("text");
					if (selectedkaoquid != null && !selectedkaoquid.equalsIgnoreCase("")) {
						setListView();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tongjikdcondition);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//类型，0使用datatypes作为查询类别，其他值使用datatypes2
	private int conditiontype = 0;

	public void init() {

		myview = (LinearLayout) findViewById(R.id.mylayout);
		// 0 (also the default when the extra is absent) selects datatypes; any other value selects
		// datatypes2 in showSelectItem.
		conditiontype = getIntent().getIntExtra("type",0);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same result code as save but with no data Intent, so the caller gets no
				// conditions.
				KDConditionSelection.this.setResult(0, null);
				KDConditionSelection.this.finish();
			}
		});

		Button save = (Button) findViewById(R.id.savecity);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Only the three area values are required; dates, keywords and type keep their
				// defaults, so saving without picking dates returns "" for both.
				if (((selectedisleaf != null && selectedkaoquid != null && selectedkaoqu != null)) && (!selectedisleaf.equalsIgnoreCase("")) && (!selectedkaoquid.equalsIgnoreCase("")) && (!selectedkaoqu.equalsIgnoreCase(""))) {
					Intent it = new Intent();
					Bundle b = new Bundle();
					b.putString("leaf", selectedisleaf);
					// Keys differ from the ones read in onActivityResult ("id"/"text" there,
					// "kqid"/"kqname" here).
					b.putString("kqid", selectedkaoquid);
					b.putString("kqname", selectedkaoqu);
					b.putString("selectedstartdate", selectedstartdate);
					b.putString("selectedenddate", selectedenddate);
					b.putString("keywords", keywords);
					b.putString("chaxuntype", chaxuntype);
					b.putString("chaxuntypename", chaxuntypename);
					it.putExtras(b);
					KDConditionSelection.this.setResult(0, it);
					KDConditionSelection.this.finish();
				} else {
					Toast.makeText(KDConditionSelection.this, "请选择考区", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Order matters: saved values first, and the network fetch only when no area id was found.
		// The list is drawn immediately with what is present and redrawn in onPostExecute when the
		// fetch succeeds.
		getDefaultData();
		if (selectedkaoquid == null || selectedkaoquid.equalsIgnoreCase("")) {
			asyncGeCityInfo();
		}
		setListView();
	}

	public void getDefaultData() {

		// 获取默认考区
		selectedisleaf = MyToos.getSavedKaoquLeaf(this);
		selectedkaoquid = MyToos.getSavedKaoquId(this);
		selectedkaoqu = MyToos.getSavedKaoquName(this);
		// Falls back to the saved default area only when the saved current area has no id.
		if (selectedkaoquid == null || selectedkaoquid.equalsIgnoreCase("")) {
			selectedisleaf = MyToos.getSavedDefaultAreaLeaf(this);
			selectedkaoquid = MyToos.getSavedDefaultAreaId(this);
			selectedkaoqu = MyToos.getSavedDefaultAreaName(this);
		}

	}

	protected void onResume() {
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bol;
		// 捕获back键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes without calling setResult, so no conditions are returned.
			this.finish();
			bol = true;
		} else {
			bol = super.onKeyDown(keyCode, event);
		}
		return bol;
	}

	// 一个显示ProgressDialog方法
	public void showProDialog(final String mes) {
		// Builds and shows the dialog on a new thread that owns a Looper, and blocks the calling
		// thread on the latch until show() has returned. The thread keeps looping until the dialog
		// is dismissed, and the dismiss listener then quits the Looper, ending the thread. Any
		// earlier pdialog is cancelled first.
		final CountDownLatch shown = new CountDownLatch(1);
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}

				pdialog = new ProgressDialog(KDConditionSelection.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Ends Looper.loop below, which lets the helper thread finish.
						looper.quit();
					}
				});

				// 设置ProgressDialog样式为圆圈,还有一种为ProgressDialog.STYLE_HORIZONTAL
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				// 设置标题
				pdialog.setTitle("");

				// 设置内容
				pdialog.setMessage(mes);

				pdialog.setIndeterminate(false);

				// 设置可以被取消
				pdialog.setCancelable(true);

				// 显示进度条
				pdialog.show();
				// Counted down only after pdialog is assigned and shown, so when onPreExecute
				// returns, onPostExecute will find a non-null pdialog to dismiss.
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

	/**
	 * 异步获取默认考区，成功后刷新列表
	 */
	public void asyncGeCityInfo() {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {
				// Dismissing also fires the listener that stops the dialog thread's Looper.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// True only when getBaseData stored the first root node into the area fields.
				if (result) {
					setListView();
				} else {
					Toast.makeText(KDConditionSelection.this, errormes, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取考区请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return getBaseData();
			}
		};
		mytask.execute();
	}

	// 截取指定的长度
	public static String cutStr(String str, int strlength) {
		// Returns str unchanged when its length is at most strlength; otherwise it keeps strlength
		// chars plus "...", e.g. ("abcdef", 4) gives "abcd...". A null str throws
		// NullPointerException.
		String temp = str;
		if (temp.length() > strlength)
			temp = str.substring(0, strlength) + "...";
		return temp;
	}

	/**
	 * Runs on the AsyncTask's background thread. It expects a JSON array and takes only element 0
	 * as the area, e.g. {"id":12,"leaf":false,...} yields id "12" and leaf "false". It returns
	 * false with errormes set for "[]", a non-200 status or any exception. An array that parses
	 * empty also returns false but leaves errormes as it was.
	 */
	public boolean getBaseData() {
		ArrayList<String> citylist = new ArrayList<String>();
		citylist = new ArrayList<String>();
		String url = BaseUrl+"root";
		
		url = MyToos.tranUrl(this, url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = "";
			str = EntityUtils.toString(entity);
			// The body is read before the status check, so it is consumed even for error
			// responses.
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				// Exact text comparison; an empty array with whitespace falls through to parsing
				// and the length check.
				if (str.equalsIgnoreCase("[]")) {
					this.errormes = "没有相关数据";
					return false;
				} else {
					JSONArray jArr = new JSONArray(str);
					if (jArr.length() > 0) {
						JSONObject jb = jArr.getJSONObject(0);
						HashMap<String, Object> item = new HashMap<String, Object>();
						selectedkaoquid = jb.getInt("id")+"";
						selectedisleaf = jb.getBoolean("leaf")?"true":"false";
						selectedkaoqu = jb.getString("text");
						// Saving as both current and default area lets getDefaultData find it on
						// the next launch without a request.
						MyToos.SaveKaoqu(this, selectedkaoqu, selectedkaoquid, selectedisleaf);
						MyToos.SaveDefaultArea(this, selectedkaoqu, selectedkaoquid, selectedisleaf);
						return true;
					}else{
						return false;
					}

				}

			} else {
				this.errormes = "获取考区失败！";
				return false;
			}

		} catch (Exception e) {
			System.out.println("get citylist error happened  ");
			this.errormes = "获取考区列表失败！";
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Expects an object with errorCode, errorMessage and a result array, and returns one map per
	 * element with an Integer "id" and a String "text". It returns null on a non-zero errorCode
	 * (keeping the server's errorMessage in errormes), on an empty result, on a non-200 status or
	 * on any exception.
	 */
	public ArrayList<HashMap<String, Object>> getSourceData(String url) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		String s = MyToos.tranUrl(this, url);
		try {
			HttpPost httpPost = new HttpPost(s);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// getString on an array value returns its JSON text, so this catches an empty
					// array before it is parsed.
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						this.errormes = "没有相关数据";
						return null;
					} else {
						jArr = jb.getJSONArray("result");
						if (jArr.toString().equalsIgnoreCase("[]")) {
							this.errormes = "没有相关数据";
							return null;
						}
						if (jArr != null && jArr.length() > 0) {
							for (int i = 0; i < jArr.length(); i++) {
								HashMap<String, Object> exam = new HashMap<String, Object>();
								JSONObject jObj = jArr.getJSONObject(i);
								exam.put("id", jObj.getInt("id"));
								exam.put("text", jObj.getString("text"));
								data.add(exam);
							}
						}
					}
				} else {
					return null;
				}

			} else {
				this.errormes = "获取数据失败！";
				return null;
			}

		} catch (Exception e) {
			System.out.println("get conditionselection error happened  ");
			this.errormes = "获取数据失败！";
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Rebuilds the whole ListView and a new adapter on each call instead of updating the old one;
	 * every condition callback relies on this to refresh the displayed values.
	 */
	public void setListView() {
		info = new HashMap<String, Object>();
		info.put("leaf", selectedisleaf);
		info.put("kqid", selectedkaoquid);
		info.put("selectedkaoqu", selectedkaoqu);
		info.put("selectedstartdate", selectedstartdate);
		info.put("selectedenddate", selectedenddate);
		info.put("keywords", keywords);
		info.put("chaxuntype", chaxuntype);
		info.put("chaxuntypename", chaxuntypename);
		
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);

		sa = new KDConditionSelectionAdapter(getApplicationContext(), info);
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(0);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match the adapter's rows: 0 start date, 1 end date, 2 area, 3 keyword;
				// the adapter has five rows, so the else branch serves row 4, the query category.
				if (position == 0) {
					datetype = 0;
					// A fresh Calendar set to now replaces startTime, so the picker opens on the
					// current date rather than the last choice; onDateSet and onTimeSet then write
					// into this instance.
					startTime = Calendar.getInstance(Locale.CHINA);
					DatePickerDialog sd = new DatePickerDialog(KDConditionSelection.this, d, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
					sd.show();
				} else if(position == 1){
					datetype = 1;
					endTime = Calendar.getInstance(Locale.CHINA);
					DatePickerDialog ed = new DatePickerDialog(KDConditionSelection.this, d, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
					ed.show();
				} else if(position == 2){
					Intent it = new Intent(KDConditionSelection.this, CitySelection.class);
					// Request code 0; the chosen area comes back through onActivityResult.
					KDConditionSelection.this.startActivityForResult(it, 0);
				} else if(position == 3){
					final EditText inputmes = new EditText(KDConditionSelection.this);
					Dialog ad = new AlertDialog.Builder(KDConditionSelection.this).setTitle("请输入关键字！").setView(inputmes).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String mes = inputmes.getText().toString().trim();
							// Trimmed input replaces the keyword; confirming an empty box clears
							// it.
							keywords = mes;
							setListView();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dialog.dismiss();
						}
					}).create();
					ad.show();
				}else{
					showSelectItem();
				}
			}
		});
	}
	
	/**
	 * Shared by both listeners below: set just before the date picker opens, it tells onDateSet
	 * and the follow-up onTimeSet which Calendar and string to update.
	 */
	int datetype = 0;//0表示开始日期，1结束日期

	// 日期控件
	DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The date only updates the Calendar; the displayed string changes only in onTimeSet,
			// so dismissing the time picker leaves the previous value, and the setListView call
			// below redraws the unchanged strings.
			if (datetype == 0) {
				startTime.set(Calendar.YEAR, year);
				startTime.set(Calendar.MONTH, monthOfYear);
				startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				startTime.set(Calendar.SECOND, 0);
				TimePickerDialog st = new TimePickerDialog(KDConditionSelection.this, t, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), true);
				st.show();
			} else {
				endTime.set(Calendar.YEAR, year);
				endTime.set(Calendar.MONTH, monthOfYear);
				endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				endTime.set(Calendar.SECOND, 0);
				TimePickerDialog st = new TimePickerDialog(KDConditionSelection.this, t, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), true);
				st.show();
			}
			setListView();
		}
	};

	// 时间控件
	TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (datetype == 0) {
				startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startTime.set(Calendar.MINUTE, minute);
				// Seconds are a literal 00 and the single space becomes "T", e.g. 09:05 gives
				// "…T09:05:00"; the adapter turns "T" back into a space for display.
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
				String curstartime = format1.format(startTime.getTime());
				curstartime = curstartime.replace(" ", "T");
				selectedstartdate = curstartime;
			} else {
				endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				endTime.set(Calendar.MINUTE, minute);
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
				String curstartime = format1.format(endTime.getTime());
				curstartime = curstartime.replace(" ", "T");
				selectedenddate = curstartime;
			}
			setListView();
		}
	};
	
	/**
	 * Builds a title item, one clickable item per label of the array chosen by conditiontype, and
	 * a cancel item. Each item captures its own index, so a click stores the matching code and
	 * label and redraws the list.
	 */
	public void showSelectItem(){
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请选择操作",R.layout.custom_dialog_title));
		if(conditiontype == 0){
			for(int i=0;i<(datatypes.length);i++){
				final int index = i;
				items.add(new DialogItem(datatypes[i],R.layout.custom_dialog_buttom){
					public void onClick(){
						try{
							chaxuntype = chaxunitems[index];
							chaxuntypename = datatypes[index];
							setListView();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}else{
			for(int i=0;i<(datatypes2.length);i++){
				final int index = i;
				items.add(new DialogItem(datatypes2[i],R.layout.custom_dialog_buttom){
					public void onClick(){
						chaxuntype = chaxunitems2[index];
						chaxuntypename = datatypes2[index];
						setListView();
					}
				});
			}
		}
		items.add(new DialogItem("取消",R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(KDConditionSelection.this, items,R.style.CustomDialogNew);
	}
}
