/*
 * Lets the user pick the start and end date and time of a plan replay window, checks the range,
 * and returns it to the calling activity as epoch-second strings. Unless launched for personal
 * location, it first loads the plan's stored start and end from the server on a background task
 * and shows them on the four picker buttons. Picker callbacks and the loaded data share the year,
 * month, day, hour and minute fields plus starttimestr and endtimestr, and every pick rebuilds
 * both strings from the button texts. The back key, the back button and the confirm button all end
 * in finishSetting, which either closes without a result, shows a toast, or sets result code 1.
 */
package com.zenretec.kscalendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;
import android.content.DialogInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PlanrePlaySetting extends MyActivity implements View.OnClickListener {

	private Button planDateStart;
	private Button planTimeStart;
	private Button planDateEnd;
	private Button planTimeEnd;

	/**
	 * Hold the last picked or loaded date and time with a 1-based month, and seed the next picker
	 * dialog; both start and end pickers share them.
	 */
	private int myear;
	private int mmonth;
	private int mday;
	private int myhourOfDay;
	private int myminute;

	/**
	 * Epoch seconds as decimal strings, or empty when the button texts did not parse.
	 */
	private String starttimestr;
	private String endtimestr;

	/**
	 * Set by getPlaneTime to the server's errorMessage or a local failure text.
	 */
	private String errormes = "";
	private String planid = "";

	/**
	 * Created on the worker thread by showProDialog and cleared in onPostExecute once dismissed.
	 */
	private ProgressDialog pdialog;
	
	/**
	 * When true, no plan is fetched, so both times stay unset until the user picks them.
	 */
	private boolean ispersonlocation = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event is consumed so that the validation in finishSetting always runs before the
		// screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishSetting();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * setMenu must run before init, because the async load started by init writes into the buttons
	 * that setMenu looks up.
	 */
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.planreplaysetting);
		this.setMenu();
		this.init();
	}

	public void setMenu() {
		Button back = (Button) findViewById(R.id.back);

		planDateStart = (Button) findViewById(R.id.plandatestart);
		planTimeStart = (Button) findViewById(R.id.plantiemstart);
		planDateEnd = (Button) findViewById(R.id.plandateend);
		planTimeEnd = (Button) findViewById(R.id.plantiemend);
		Button sure = (Button) findViewById(R.id.plansure);

		back.setOnClickListener(this);
		planDateStart.setOnClickListener(this);
		planTimeStart.setOnClickListener(this);
		planDateEnd.setOnClickListener(this);
		planTimeEnd.setOnClickListener(this);
		sure.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finishSetting();
			break;
		case R.id.plandatestart:
			this.showDataPicker(R.id.plandatestart);
			break;
		case R.id.plantiemstart:
			this.showTimePicker(R.id.plantiemstart);
			break;
		case R.id.plandateend:
			this.showDataPicker(R.id.plandateend);
			break;
		case R.id.plantiemend:
			this.showTimePicker(R.id.plantiemend);
			break;
		case R.id.plansure:
			finishSetting();
			break;
		}
	}

	public void init() {
		this.ispersonlocation = this.getIntent().getBooleanExtra("ispersonlocation", false);
		// planid comes from the intent and is used only here to fetch that plan's times.
		if(!this.ispersonlocation) { //如果为非个人定位的情况
			this.planid = this.getIntent().getStringExtra("planid");
			this.asyncGetTime();
		}
	}

	public void finishSetting() {
		Bundle b = new Bundle();
		// Both strings hold epoch seconds once the pickers (or the loaded plan) have set them;
		// until then the screen closes without a result.
		if (starttimestr == null || endtimestr == null || starttimestr.equals("") || endtimestr.equals("")) {
			finish();
			return;
		}
		// Both strings are seconds, so they are compared with now, which is also divided down from
		// milliseconds. For example, start 1000 and end 900 hit the second toast, and the screen
		// stays open.
		long star = Long.valueOf(starttimestr);
		long end = Long.valueOf(endtimestr);
		long now = (new Date().getTime()) / 1000;
		if (star == end) {
			Toast.makeText(this.getApplicationContext(), "开始时间和结束时间相同，请重新设置", Toast.LENGTH_SHORT).show();
		} else if (star > end) {
			Toast.makeText(this.getApplicationContext(), "开始时间在结束时间之后，请重新设置", Toast.LENGTH_SHORT).show();
		} else if (end > now) {
			Toast.makeText(this.getApplicationContext(), "结束时间在当前时间之后，请重新设置", Toast.LENGTH_SHORT).show();
		} else if (star > now) {
			Toast.makeText(this.getApplicationContext(), "开始时间在当前时间之后，请重新设置", Toast.LENGTH_SHORT).show();
		} else {
			System.out.println("开始时间：" + starttimestr + "结束时间：" + endtimestr);
			b.putString("planstart", starttimestr);
			b.putString("planend", endtimestr);
			Intent it = new Intent();
			it.putExtra("data", b);
			// The caller receives result code 1 and an extra named data holding a bundle with
			// planstart and planend.
			this.setResult(1, it);
			this.finish();
		}
	}

	/**
	 * Left-pads to two digits: "7" becomes "07", "12" is unchanged, and an empty string becomes
	 * "0".
	 */
	public String formStr(String time) {
		if (time.length() <= 1) {
			time = "0" + time;
		}
		return time;
	}

	// DataPicker
	public void showDataPicker(final int buttonid) {
		Dialog mydialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						myear = year;
						// DatePickerDialog reports a 0-based month, so one is added here and
						// subtracted again where the dialog is built.
						mmonth = monthOfYear + 1;
						mday = dayOfMonth;

						if (buttonid == R.id.plandatestart) {
							planDateStart.setText(myear + "-"
									+ formStr(mmonth + "") + "-"
									+ formStr(mday + ""));
						} else {
							planDateEnd.setText(myear + "-"
									+ formStr((mmonth) + "") + "-"
									+ formStr((mday) + ""));
						}

						// Both timestamps are rebuilt from all four button texts on every pick, so
						// they always match what is displayed. A seconds part of ":00" is appended
						// to fit the parse pattern.
						starttimestr = formStrToTime(
								planDateStart.getText().toString() + " "
										+ planTimeStart.getText().toString()+":00");
						endtimestr = formStrToTime(
								planDateEnd.getText().toString() + " "
										+ planTimeEnd.getText().toString()+":00");
					}

				}, myear, mmonth - 1, mday);
		mydialog.show();
	}

	// TimePicker
	public void showTimePicker(final int buttonid) {
		TimePickerDialog mydiaog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						myhourOfDay = hourOfDay;
						myminute = minute;
						if (buttonid == R.id.plantiemstart) {
							planTimeStart.setText(formStr(myhourOfDay + "")
									+ ":" + formStr(myminute + ""));
						} else {
							planTimeEnd.setText(formStr(myhourOfDay + "") + ":"
									+ formStr(myminute + ""));
						}
						starttimestr = formStrToTime(
								planDateStart.getText().toString() + " "
										+ planTimeStart.getText().toString()+":00");
						endtimestr = formStrToTime(
								planDateEnd.getText().toString() + " "
										+ planTimeEnd.getText().toString()+":00");
					}

				}, myhourOfDay, myminute, true);
		mydiaog.show();
	}

	// 将字符串转换为时间戳
	public String formStrToTime(String time) {
		String formtime = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = format.parse(time);
			formtime = date.getTime() / 1000 + "";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formtime;
	}

	// 将时间戳转换为系统时间
	public void formTime(String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Long gettime = Long.parseLong(time) * 1000;
		String d = format.format(gettime);
		Date date;
		try {
			date = format.parse(d);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			myear = c.get(Calendar.YEAR);
			mmonth = c.get(Calendar.MONTH) + 1;
			mday = c.get(Calendar.DAY_OF_MONTH);

			myhourOfDay = c.get(Calendar.HOUR_OF_DAY);
			myminute = c.get(Calendar.MINUTE);
			System.out.println(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and shows the spinner on a new thread that has its own Looper. The caller blocks on
	 * the latch until the dialog has been shown, so pdialog is assigned when this returns.
	 */
	public void showProDialog(final String mes) {
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(PlanrePlaySetting.this);
				// Dismissing the dialog quits that thread's Looper, which lets Looper.loop return
				// and the thread end.
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(false);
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

	public void asyncGetTime() {
		AsyncTask<Void, Void, HashMap<String, Object>> mytask = new AsyncTask<Void, Void, HashMap<String, Object>>() {

			@Override
			protected void onPostExecute(HashMap<String, Object> result) {
				// Runs on the UI thread after the fetch; the dialog is dismissed and cleared
				// before the result is handled.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result == null) {
					Toast.makeText(PlanrePlaySetting.this, "获取数据失败",
							Toast.LENGTH_SHORT).show();
				} else {
					// starttime and endtime were stored as Long values, so toString gives the
					// decimal seconds that finishSetting later parses.
					starttimestr = result.get("starttime").toString();
					endtimestr = result.get("endtime").toString();

					// formTime overwrites the shared fields, so the start buttons must be filled
					// before the second call loads the end time.
					formTime(starttimestr);
					planDateStart.setText(myear + "-"
							+ formStr(mmonth + "") + "-"
							+ formStr(mday + ""));
					planTimeStart.setText(formStr(myhourOfDay + "")
							+ ":" + formStr(myminute + ""));
					
					formTime(endtimestr);
					planDateEnd.setText(myear + "-"
							+ formStr(mmonth + "") + "-"
							+ formStr(mday + ""));
					planTimeEnd.setText(formStr(myhourOfDay + "")
							+ ":" + formStr(myminute + ""));
				}
			}

			@Override
			protected HashMap<String, Object> doInBackground(Void... params) {
				// The dialog is started from the background thread; showProDialog blocks only
				// until it is visible, and then the request proceeds.
				showProDialog("正在获取信息请稍后...");
				HashMap<String, Object> plan = getPlaneTime(planid);
				return plan;
			}

		};
		mytask.execute();
	}

	// 获取时间
	public HashMap<String, Object> getPlaneTime(String planid) {
		HttpPost httpPost;
		HashMap<String, Object> plan = new HashMap<String, Object>();
		try {
			String urlpath = Login.newurl + "planinfo?id=" + planid;
			httpPost = new HttpPost(urlpath);
			HttpClient httpclient = AppList.getNewHttpClient();
			// The cast assumes the client from AppList.getNewHttpClient is an AbstractHttpClient,
			// since only that type exposes a cookie store here.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}

			HttpResponse response = httpclient.execute(httpPost);

			// 获取响应实体
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				System.out.println("计划时间：" + status_code + "  " + str);
				JSONObject jb = new JSONObject(str);
				int erroeCode = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (erroeCode == 0) {
					// An empty result is checked first as raw text and then again as a parsed
					// object, and either case counts as no data.
					if (jb.getString("result").equalsIgnoreCase("{}")) {
						errormes = "没有相关数据";
						plan = null;
					} else {
						JSONObject jArr = jb.getJSONObject("result");
						if (jArr.toString().equalsIgnoreCase("{}")) {
							errormes = "没有相关数据";
							plan = null;
						} else {
							plan.put("id", jArr.getInt("id"));
							plan.put("name", jArr.getString("name"));
							plan.put("start", jArr.getString("start"));
							plan.put("starttime", jArr.getLong("starttime"));
							plan.put("endtime", jArr.getLong("endtime"));
						}
					}
				} else {
					plan = null;
				}
			} else {
				errormes = "获取计划信息失败！";
				plan = null;
			}
		} catch (Exception e) {
			System.out.println("get planpoints error happened  ");
			errormes = "获取计划信息点失败！";
			e.printStackTrace();
			plan = null;
		}
		return plan;
	}
}
