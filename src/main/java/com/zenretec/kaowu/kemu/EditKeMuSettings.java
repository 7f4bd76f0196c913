/*
 * Edits one subject record received as the serializable intent extra "info": the map is shown
 * through EditKeMuAdapter, changed in place by dialogs, then validated, turned into JSON and
 * posted to the server, or deleted by its Id. Clicking row 1 or 2 opens a date picker and then a
 * time picker; datetype, set before the first dialog, tells both listeners whether startTime or
 * endTime is being edited, and only the time listener writes the formatted value back into info
 * and rebuilds the list. Save and delete each run their HTTP call in an AsyncTask, sharing the
 * pdialog progress dialog and the errormes text that the worker thread fills and onPostExecute
 * shows. The ksstar and ksend bounds read in onCreate limit which times getJson accepts.
 */
package com.zenretec.kaowu.kemu;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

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

public class EditKeMuSettings extends MyActivity {

	private ListView listView;
	private LinearLayout myview;
	/**
	 * The map being edited, shared with the adapter: values put here appear on screen only after
	 * setListView builds a new adapter.
	 */
	private HashMap<String, Object> info;
	private EditKeMuAdapter adapter;

	private ProgressDialog pdialog;
	public static ArrayList<HashMap<String, Object>> source;
	/**
	 * Filled on the worker thread by saveInfo or deleteInfo, with the server's errorMessage or a
	 * fixed failure text, and shown in a toast when the task's result is false.
	 */
	private String errormes = "";
	private String BaseUrl = "http://exam-api.example/KwglApi/subject/";

	/**
	 * Edited by the picker listeners; getJson replaces both with fresh calendars parsed from info
	 * before it compares them.
	 */
	Calendar startTime;
	Calendar endTime;
	/**
	 * Outer bounds taken from the intent: getJson rejects a start before ksstar or an end after
	 * ksend.
	 */
	Date ksstar;
	Date ksend;

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editkemusettings);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("科目修改");
		// Must be read before init(), because init() calls setListView, which hands info to the
		// adapter.
		info = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("info");
		init();
		System.out.println(info);

		// The seconds are the literal text 00, the same pattern the time listener and getJson use,
		// so all time strings here share one shape.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		String strDate = getIntent().getStringExtra("ksstar");
		String strDate2 = getIntent().getStringExtra("ksend");
		try {
			ksstar = sdf.parse(strDate);
			ksend = sdf.parse(strDate2);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public void init() {

		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button save = (Button) findViewById(R.id.saveinfo);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getJson returns null after showing a toast when validation fails, so a request
				// is sent only for a record that passed every check.
				try {

					String jsonstr = getJson();
					if (jsonstr != null) {
						asyncSaveInfo(jsonstr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		Button delete = (Button) findViewById(R.id.deleteinfo);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog ad = new AlertDialog.Builder(EditKeMuSettings.this)
						.setTitle("您确认删除该科目信息吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// The delete request is sent only after the user confirms;
										// on success the task's onPostExecute closes the activity.
										asyncDeleteInfo();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
										dialog.dismiss();
									}
								}).create();
				ad.show();

			}
		});

		setListView();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity and reports the event as handled; other keys go to the
		// superclass.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	public void setListView() {

		// A new ListView and adapter are built on every call instead of notifying the old adapter;
		// this is how each edit to info becomes visible.
		listView = new ListView(EditKeMuSettings.this);
		myview.removeAllViews();

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		myview.addView(listView, params);

		adapter = new EditKeMuAdapter(this.getApplicationContext(), info);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows 0, 4 and 5 are read-only; row order must match the switch in
				// EditKeMuAdapter.getView.
				if ((position == 0) || (position == 4) || (position == 5)) {
				} else if (position == 1) {
					// Must be set before the dialog opens, because onDateSet and onTimeSet both
					// read it to choose startTime.
					datetype = 0;
					// The picker starts from the current date and time, not from the startDate
					// already stored in info.
					startTime = Calendar.getInstance(Locale.CHINA);
					MyDatePickerDialog pickerDialog = new MyDatePickerDialog(
							EditKeMuSettings.this, dateSetListener,
							startTime.get(Calendar.YEAR),
							startTime.get(Calendar.MONTH),
							startTime.get(Calendar.DAY_OF_MONTH));
					pickerDialog.show();
				} else if (position == 2) {
					datetype = 1;
					endTime = Calendar.getInstance(Locale.CHINA);
					MyDatePickerDialog pickerDialog = new MyDatePickerDialog(
							EditKeMuSettings.this, dateSetListener,
							endTime.get(Calendar.YEAR),
							endTime.get(Calendar.MONTH),
							endTime.get(Calendar.DAY_OF_MONTH));
					pickerDialog.show();
				} else if (position == 3) {

					final EditText inputmes = new EditText(EditKeMuSettings.this);
					Dialog ad = new AlertDialog.Builder(EditKeMuSettings.this)
							.setTitle("请输入科目代码！")
							.setView(inputmes)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											String mes = inputmes.getText()
													.toString().trim();
											// The trimmed text replaces SubjectCode even when it
											// is empty; getJson does not check this field.
											info.put("SubjectCode", mes);
											setListView();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();
					ad.show();
				}
			}
		});

	}

	/**
	 * 0 means the start time is being edited; any other value means the end time.
	 */
	int datetype = 0;
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (datetype == 0) {
				startTime.set(Calendar.YEAR, year);
				startTime.set(Calendar.MONTH, monthOfYear);
				startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// Zeroing the seconds keeps the calendar in line with the ":00" format; hour and
				// minute still hold the values from getInstance and become the time picker's
				// defaults.
				startTime.set(Calendar.SECOND, 0);
				// Chaining the time picker here means a date alone never reaches info; only
				// onTimeSet stores a value.
				MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(
						EditKeMuSettings.this, timeSetListener,
						startTime.get(Calendar.HOUR_OF_DAY),
						startTime.get(Calendar.MINUTE), true);
				timePickerDialog.show();
			} else {
				endTime.set(Calendar.YEAR, year);
				endTime.set(Calendar.MONTH, monthOfYear);
				endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				endTime.set(Calendar.SECOND, 0);
				MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(
						EditKeMuSettings.this, timeSetListener,
						endTime.get(Calendar.HOUR_OF_DAY),
						endTime.get(Calendar.MINUTE), true);
				timePickerDialog.show();
			}

		}
	};
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String curstartime = null;
			if (datetype == 0) {
				startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startTime.set(Calendar.MINUTE, minute);
				String format = "yyyy-MM-dd HH:mm:00";
				SimpleDateFormat sim = new SimpleDateFormat(format);
				curstartime = sim.format(startTime.getTime());
				// Stored as a formatted string so getJson can parse it back with the same pattern.
				info.put("startDate", curstartime);
			} else {
				endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				endTime.set(Calendar.MINUTE, minute);
				String format = "yyyy-MM-dd HH:mm:00";
				SimpleDateFormat sim = new SimpleDateFormat(format);
				curstartime = sim.format(endTime.getTime());
				info.put("endDate", curstartime);
			}
			setListView();
		}

	};

	/**
	 * The dialog is built and shown on a new thread that prepares and runs its own Looper; pdialog
	 * is assigned from that thread, and each task's onPostExecute cancels it and sets it back to
	 * null only if it is set by then.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(EditKeMuSettings.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	public void asyncGetKemuList() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {

				// A non-empty result replaces the static source list and rebuilds the view; a null
				// or empty one shows errormes, but only when pdialog is still set.
				if ((result != null) && (result.size() > 0)) {
					source = result;
					setListView();

					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
				} else {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
						Toast.makeText(EditKeMuSettings.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected void onPreExecute() {

				showProDialog("正在获取科目列表请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return null;
			}
		};
		mytask.execute();
	}

	/**
	 * Checks run in a fixed order: start set, end set, start not equal to end, start before end,
	 * start not in the past, start not before ksstar, end not after ksend. The first failing check
	 * shows a toast and null is returned; only when all pass is the JSON built.
	 */
	public String getJson() {
		// 组织保存数据json
		String json = null;
		// An empty startDate string stops here with a toast before any parsing is attempted.
		if ((info.get("startDate").toString().length() == 0)
				|| (info.get("startDate").toString() == "")
				|| (info.get("startDate") == null)
				|| (info.get("startDate").toString().length() == 0)) {
			Toast.makeText(getApplicationContext(), "请设置考试开始时间",
					Toast.LENGTH_SHORT).show();
		} else if ((info.get("endDate").toString().length() == 0)
				|| (info.get("endDate").toString() == "")
				|| (info.get("endDate") == null)
				|| (info.get("endDate").toString().length() == 0)) {
			Toast.makeText(getApplicationContext(), "请设置考试结束时间",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				String format = "yyyy-MM-dd HH:mm:00";
				SimpleDateFormat sim = new SimpleDateFormat(format);
				// Both strings are parsed back into calendars, so the checks below compare exactly
				// the values that will be sent, not whatever the picker calendars last held.
				Date curstartime = sim.parse(info.get("startDate").toString());
				startTime = Calendar.getInstance();
				startTime.setTime(curstartime);

				Date curendtime = sim.parse(info.get("endDate").toString());
				endTime = Calendar.getInstance();
				endTime.setTime(curendtime);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Example: a start of 09:00 and an end of 09:00 on the same day stop here; an end at
			// 08:30 stops at the next check instead.
			if (startTime.getTimeInMillis() == endTime.getTimeInMillis()) {
				Toast.makeText(getApplicationContext(), "开始时间和结束时间相同，请重新设置",
						Toast.LENGTH_SHORT).show();
			} else if (startTime.getTimeInMillis() > endTime.getTimeInMillis()) {
				Toast.makeText(getApplicationContext(), "开始时间大于结束时间，请重新设置",
						Toast.LENGTH_SHORT).show();
			} else if (startTime.getTimeInMillis() < System
					.currentTimeMillis()) {
				Toast.makeText(getApplicationContext(), "开始时间早于当前时间，请重新设置",
						Toast.LENGTH_SHORT).show();
			} else if (startTime.getTimeInMillis() < ksstar.getTime()) {
				Toast.makeText(getApplicationContext(), "开始时间早于考试时间，请重新设置",
						Toast.LENGTH_SHORT).show();
			} else if (endTime.getTimeInMillis() > ksend.getTime()) {
				Toast.makeText(getApplicationContext(), "结束时间大于考试结束时间，请重新设置",
						Toast.LENGTH_SHORT).show();
			} else {

				// The JSON is built by string concatenation: Id is written unquoted, every other
				// value is written quoted as its toString() text, and the lowercase id key carries
				// a literal null.
				json = "[{\"Id\":" + info.get("Id").toString()
						+ ",\"Name\":\"" + info.get("Name").toString()
						+ "\",\"KsInfo_Id\":\""
						+ info.get("KsInfo_Id").toString()
						+ "\",\"startDate\":\""
						+ info.get("startDate").toString()
						+ "\",\"endDate\":\""
						+ info.get("endDate").toString()
						+ "\",\"SubjectCode\":\""
						+ info.get("SubjectCode").toString()
						+ "\",\"adduser\":\""
						+ info.get("adduser").toString()
						+ "\",\"addtime\":\""
						+ info.get("addtime").toString() + "\",\"id\":"
						+ null + "}]";
			}
		}
		return json;
	}

	public void asyncSaveInfo(final String jsonstr) {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				// Example: a server reply with errorCode 0 prints true here and shows the success
				// toast.
				System.out.println("返回内容：" + result);
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// On false, errormes holds either the server's errorMessage or the fixed text set
				// in saveInfo's catch block.
				if (result) {
					Toast.makeText(EditKeMuSettings.this, "科目定义更新成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EditKeMuSettings.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {

				showProDialog("正在保存科目信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				return saveInfo(jsonstr);
			}
		};
		mytask.execute();
	}

	public void asyncDeleteInfo() {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {

				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result) {
					Toast.makeText(EditKeMuSettings.this, "删除科目定义成功",
							Toast.LENGTH_SHORT).show();
					// The activity closes only after a successful delete; on failure it stays open
					// with the record unchanged.
					finish();
				} else {
					Toast.makeText(EditKeMuSettings.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {

				showProDialog("正在删除科目信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				return deleteInfo();
			}
		};
		mytask.execute();
	}

	/**
	 * The JSON goes URL-encoded into the data query parameter, and MyToos.tranUrl is applied to
	 * the full URL before sending. The result is true only for HTTP 200 with errorCode 0; any 200
	 * reply also copies errorMessage into errormes, and any exception, such as a network error or
	 * a reply without those keys, returns false with a fixed message.
	 */
	public Boolean saveInfo(String jsonstr) {
		// The one-argument URLEncoder.encode uses the platform's default charset.
		String url = BaseUrl + "EditOrCreate?data=" + URLEncoder.encode(jsonstr);
		url = MyToos.tranUrl(this, url);
		System.out.println(url);
		Boolean b;
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			System.out.println(str);
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONArray j = new JSONArray();
				JSONObject jb = new JSONObject(str);
				// getInt and getString throw when a key is missing, which sends control to the
				// catch block below.
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					b = true;
				} else {
					b = false;
				}
			} else {
				b = false;
			}
		} catch (Exception e) {
			System.out.println("get kemulist error happened  ");
			errormes = "保存科目信息失败！";
			b = false;
			e.printStackTrace();
		}
		return b;

	}

	public Boolean deleteInfo() {
		// The Id from info is appended to the URL as is; the response is handled the same way as
		// in saveInfo.
		String url = BaseUrl + "deleteSubject?Id=" + info.get("Id").toString();
		url = MyToos.tranUrl(this, url);
		System.out.println(url);
		Boolean b;
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			System.out.println(str);
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONArray j = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					b = true;
				} else {
					b = false;
				}
			} else {
				b = false;
			}
		} catch (Exception e) {
			System.out.println("get kemulist error happened  ");
			// This fixed text replaces whatever errormes held, so the toast shows it instead of
			// any server message.
			errormes = "删除科目信息失败！";
			b = false;
			e.printStackTrace();
		}
		return b;

	}

	/**
	 * Both constructors only pass their arguments to DatePickerDialog; onStop is overridden with
	 * an empty body, so the superclass's stop handling does not run when the dialog closes.
	 */
	public class MyDatePickerDialog extends DatePickerDialog {
		public MyDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		public MyDatePickerDialog(Context context, int theme,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onStop() {
		}
	}

	/**
	 * Like MyDatePickerDialog, it passes its arguments straight to TimePickerDialog and replaces
	 * onStop with an empty body.
	 */
	public class MyTimePickerDialog extends TimePickerDialog {
		public MyTimePickerDialog(Context context, OnTimeSetListener callBack,
				int hourOfDay, int minute, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		@Override
		protected void onStop() {
		}
	}
}
