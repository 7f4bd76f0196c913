/*
 * Lets the user pick a start and an end date-time and returns them to the caller as seconds since
 * the epoch. Tapping a row opens a date picker and then a time picker. Both pickers share
 * listeners that use datetype to choose which Calendar to fill. The formatted result goes into the
 * info map, and the list is rebuilt to show it. Save runs checkData, and only if it passes does
 * finishSetting convert both strings and finish with result code 1.
 */
package com.zenretec.kaowu.personmanage;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class RePlaySettings extends MyActivity {
	private ListView lv;
	private RePlayAdapter replayAdapter;
	private LinearLayout myview;
	/**
	 * Holds startDate and endDate as "yyyy-MM-dd HH:mm:00" strings. An empty string means not set
	 * yet, and checkData rejects it.
	 */
	private HashMap<String, Object> info;
	private ProgressDialog pdialog;
	private String errormes = "";
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.replaysettings);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("设置时间段");
		info = new HashMap<String, Object>();//将获取的回放开始和结束时间的信息的数据
		info.put("startDate", "");
		info.put("endDate", "");
		init();
	}

	/**
	 * Each is created with the current time when its row is tapped, and the pickers then overwrite
	 * its fields.
	 */
	Calendar startTime;
	Calendar endTime;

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
				if (checkData()) {
					finishSetting();
				}
			}
		});
		setListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void setListView() {
		// A new ListView replaces the old one on every call, so the latest info values are shown
		// after each pick.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);
		replayAdapter = new RePlayAdapter(getApplicationContext(), info);
		// A cache color hint of 0 keeps the rows transparent while they scroll.
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(0);
		lv.setAdapter(replayAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					//开始时间选择
					datetype = 0;
					startTime = Calendar.getInstance(Locale.CHINA);
					new DatePickerDialog(RePlaySettings.this, dateSetListener,
							startTime.get(Calendar.YEAR),
							startTime.get(Calendar.MONTH),
							startTime.get(Calendar.DAY_OF_MONTH)).show();
				} else if (position == 1) {
					//结束时间选择
					datetype = 1;
					endTime = Calendar.getInstance(Locale.CHINA);
					new DatePickerDialog(RePlaySettings.this, dateSetListener,
							endTime.get(Calendar.YEAR),
							endTime.get(Calendar.MONTH),
							endTime.get(Calendar.DAY_OF_MONTH)).show();
				}
			}
		});
	}
	
	/**
	 * 0 selects the start time; any other value selects the end time.
	 */
	int datetype = 0;
	//日期选择图件选择完毕后的事件
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is zero-based, as Calendar expects, so it is stored unchanged. Seconds are
		// zeroed, and the 24-hour time picker then opens at the Calendar's current hour and
		// minute.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (datetype == 0) {
				startTime.set(Calendar.YEAR, year);
				startTime.set(Calendar.MONTH, monthOfYear);
				startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				startTime.set(Calendar.SECOND, 0);
				new TimePickerDialog(RePlaySettings.this, timeSetListener, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE),true).show();
			} else {
				endTime.set(Calendar.YEAR, year);
				endTime.set(Calendar.MONTH, monthOfYear);
				endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				endTime.set(Calendar.SECOND, 0);
				new TimePickerDialog(RePlaySettings.this, timeSetListener, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE),true).show();
			}
		}
	};
	//时间选择图件选择完毕后触发的事件
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute){
			if (datetype == 0) {
				startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startTime.set(Calendar.MINUTE, minute);
				// The seconds are written as a literal 00 in the pattern; for example, hour 9 and
				// minute 5 format as 09:05:00 after the date.
				String curstartime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(startTime.getTime());
				info.put("startDate", curstartime);
			} else {
				endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				endTime.set(Calendar.MINUTE, minute);
				String curstartime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(endTime.getTime());
				info.put("endDate", curstartime);
			}
			// Rebuilding the list is what makes the new value appear in its row.
			setListView();
		}};
		

	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(RePlaySettings.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置圆形进度条
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);// 设置进度条是否为不明确
				pdialog.setCancelable(true);// 设置进度条是否可以按退回键取消
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	// 设置的时间应该检查是否合法
	public boolean checkData() {
		boolean valid=false;
		// Both keys always hold strings here, since onCreate sets them to empty and the time
		// listener only replaces them.
		String stardate = info.get("startDate").toString();
		String enddate = info.get("endDate").toString();
		if (stardate == null || stardate.length() == 0) {
			Toast.makeText(getApplicationContext(), "请设置开始时间", Toast.LENGTH_SHORT).show();
			return valid;
		}
		if (enddate == null || enddate.length() == 0) {
			Toast.makeText(getApplicationContext(), "请设置结束时间", Toast.LENGTH_SHORT).show();
			return valid;
		}
		// Same pattern as the picker output, so the stored strings parse back. A parse failure
		// leaves valid false.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		Date datestar;
		try {
			datestar = format.parse(stardate);
			Date dateend = format.parse(enddate);
			// Checks run in order: equal times, start after end, start in the future, end in the
			// future. For example, a start of 10:00 and an end of 09:30 on the same day fail the
			// second check.
			if (datestar.getTime() == dateend.getTime()) {
				// 日期相同
				Toast.makeText(getApplicationContext(), "开始时间和结束时间相同，请重新设置", Toast.LENGTH_SHORT).show();
				return valid;
			} else if (datestar.after(dateend)) {
				// 开始时间在结束时间之后
				Toast.makeText(getApplicationContext(), "开始时间在结束时间之后，请重新设置", Toast.LENGTH_SHORT).show();
				return valid;
			}
			Date now=new Date();
			if (datestar.after(now)) {
				Toast.makeText(getApplicationContext(), "开始时间在当前时间之后，请重新设置", Toast.LENGTH_SHORT).show();
				return valid;
			}
			else if (dateend.after(now)) {
				Toast.makeText(getApplicationContext(), "结束时间在当前时间之后，请重新设置", Toast.LENGTH_SHORT).show();
				return valid;
			}
			else
				valid=true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return valid;
	}

	public void finishSetting() {
		String stardate = info.get("startDate").toString();
		String enddate = info.get("endDate").toString();
		String starttimestr="";
		String endtimestr="";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		Date datestar;
		try {
			datestar = format.parse(stardate);
			Date dateend = format.parse(enddate);
			// 返回的是秒值
			starttimestr = datestar.getTime() / 1000 + "";
			endtimestr = dateend.getTime() / 1000 + "";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Bundle b=new Bundle();
		System.out.println("开始时间："+starttimestr+"结束时间："+endtimestr);
		b.putString("planstart",starttimestr);
		b.putString("planend",endtimestr);
		Intent it = new Intent();
		it.putExtra("data", b);
		// The caller gets result code 1 and a bundle under "data" holding planstart and planend.
		setResult(1, it);
		finish();
	}
}
