/*
 * Shows one staff assignment as a six-row list and lets the user change its start time, end time
 * and leader flag, then save or delete it over HTTP. The map passed in as the "info" extra is the
 * only state for the assignment: the list adapter reads from it, the pickers and leader toggle
 * write into it, and after each change setListView rebuilds the list. getJson checks the times and
 * turns the map into a one-element JSON array. asyncSaveInfo and asyncDeleteInfo run saveInfo or
 * deleteInfo in the background, show a spinner meanwhile, then either close the screen or show
 * errormes.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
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

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

public class EditPerSonSettings extends MyActivity {
	private LinearLayout myview;
	private ListView listView;
	private ProgressDialog pdialog;
	/**
	 * Holds the same map object as the adapter, so any put here shows up after the list is
	 * rebuilt; getJson and deleteInfo read their values from it.
	 */
	private HashMap<String, Object> info;
	private EditPersonAdapter adapter;
	/**
	 * Written by saveInfo or deleteInfo on the background thread and read in onPostExecute; a
	 * non-200 reply leaves the earlier value, which starts as empty.
	 */
	private String errormes = "";
	private String BaseUrl = "http://kaowu.example/KwglApi/subject/";

	/**
	 * Reads the assignment map from the "info" extra before init runs, because init and
	 * setListView both need it.
	 */
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editkemusettings);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("人员安排");
		info = (HashMap<String, Object>) getIntent().getSerializableExtra("info");
		init();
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
				String jsonstr = getJson();
				if(jsonstr!=null){
					asyncSaveInfo(jsonstr);
				}
				
			}
		});
		Button delete = (Button) findViewById(R.id.deleteinfo);
		// The delete button shows only when the "isanpai" extra is true.
		boolean isanpai = getIntent().getBooleanExtra("isanpai", false);
		if (isanpai) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
		}
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion waits for this confirmation; only the positive button starts the
				// background delete.
				Dialog ad = new AlertDialog.Builder(EditPerSonSettings.this)
						.setTitle("您确认删除该人员安排吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 点击“确定”后的操作
										asyncDeleteInfo();
									}
								})
						.setNegativeButton("取消",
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
		setListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back finishes the activity and reports the key as handled; every other key goes to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * Each call makes a new ListView and adapter and replaces the old ones in the container, so
	 * edits to info appear without notifying the adapter.
	 */
	public void setListView() {
		listView = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(listView, params);
		adapter = new EditPersonAdapter(getApplicationContext(), info);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows match the adapter's order: 0 name, 1 start, 2 end, 3 added-by, 4 added-at,
				// 5 leader. Taps on rows 0, 3 and 4 do nothing.
				if (position != 0 && position != 4 && position != 3) {
					if (position == 1) {
						datetype = 0;
						// The picker opens at the current moment, not at the stored startDate, and
						// datetype tells the shared listeners which Calendar to fill.
						startTime = Calendar.getInstance(Locale.CHINA);
						new DatePickerDialog(EditPerSonSettings.this,
								dateSetListener, startTime.get(Calendar.YEAR),
								startTime.get(Calendar.MONTH), startTime
										.get(Calendar.DAY_OF_MONTH)).show();
					} else if (position == 2) {
						datetype = 1;
						endTime = Calendar.getInstance(Locale.CHINA);
						new DatePickerDialog(EditPerSonSettings.this,
								dateSetListener, endTime.get(Calendar.YEAR),
								endTime.get(Calendar.MONTH), endTime
										.get(Calendar.DAY_OF_MONTH)).show();
					} else if (position == 5) {
						// The flag is stored as the string "true" or "false", and Boolean.valueOf
						// reads it; any other text counts as false, so one tap makes it "true".
						boolean isleader = Boolean.valueOf(info.get("IsLeader")
								.toString());
						if (isleader) {
							info.put("IsLeader", "false");
						} else {
							info.put("IsLeader", "true");
						}
						setListView();
					}
				}
			}
		});
	}

	/**
	 * Builds and shows the spinner on a new thread that prepares its own Looper and then loops, so
	 * the dialog has a message queue there; onPostExecute later cancels it and sets pdialog to
	 * null.
	 */
	public void showProDialog(final String mes) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(EditPerSonSettings.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				Looper.loop();
			}
		});
		thread.start();
	}
	
	 Calendar startTime;// 计时的开始时间
	 Calendar endTime;// 计时的结束时间
	
	 /** 日期时间选择控件的使用：
     * 使用java.util.Calendar类可以进行日期的设置。
     */
	int datetype = 0;
    /**
     * Called when a date is picked: writes the date into startTime when datetype is 0, otherwise
     * into endTime, clears the seconds, and then opens a 24-hour time picker on the same Calendar.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
         
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	if(datetype==0){
	        	startTime.set(Calendar.YEAR, year); 
	            startTime.set(Calendar.MONTH, monthOfYear);
	            startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            startTime.set(Calendar.SECOND, 0);
	            new TimePickerDialog(EditPerSonSettings.this, timeSetListener, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), true).show();
        	}else{
        		endTime.set(Calendar.YEAR, year); 
	            endTime.set(Calendar.MONTH, monthOfYear);
	            endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            endTime.set(Calendar.SECOND, 0);
	            new TimePickerDialog(EditPerSonSettings.this, timeSetListener, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), true).show();
        	}
        } 
    };
 
    /**
     * Second step of the date-then-time chain. It sets the hour and minute, formats the Calendar,
     * and stores the text as startDate or endDate according to datetype.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener(){
 
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	 
            if(datetype==0){
            	startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTime.set(Calendar.MINUTE, minute);
                // The seconds are written as a fixed "00", which matches the format getJson
                // parses.
                String curstartime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(startTime.getTime());
                info.put("startDate", curstartime);
            }else{
            	endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endTime.set(Calendar.MINUTE, minute);
                String curstartime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(endTime.getTime());
                info.put("endDate", curstartime);
            }
            setListView();
        }
         
    };
    
	
	/**
	 * Returns null after showing a toast when a time is empty or fails a check. Otherwise it
	 * returns the JSON text that saveInfo sends.
	 */
	public String getJson() {
		String s = null;
		String stardate = info.get("startDate").toString();
		String enddate = info.get("endDate").toString();
		if(stardate==null||stardate.length()==0){
			Toast.makeText(getApplicationContext(), "请设置开始时间", Toast.LENGTH_SHORT).show();
		}else if(enddate==null||enddate.length()==0){
			Toast.makeText(getApplicationContext(), "请设置结束时间", Toast.LENGTH_SHORT).show();
		}else{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
			try {
				Date datestar = df.parse(stardate);
				Date dateend = df.parse(enddate);
				// Checks run in order: equal times, then start after end, then start already past.
				// For example, start 10:00 and end 09:30 on the same day fail the second check.
				if(datestar.getTime()==dateend.getTime()){
					Toast.makeText(getApplicationContext(), "开始时间和结束时间相同，请重新设置", Toast.LENGTH_SHORT).show();
					return s;
				}else if(datestar.after(dateend)){
					Toast.makeText(getApplicationContext(), "开始时间大于结束时间，请重新设置", Toast.LENGTH_SHORT).show();
					return s;
				}else if(datestar.before(new Date())){
					Toast.makeText(getApplicationContext(), "开始时间早于当前时间，请重新设置", Toast.LENGTH_SHORT).show();
					return s;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Built by joining strings: Id is written unquoted as a number and every other field
			// is quoted. Values are inserted as they are, with no escaping.
			String  s1 = "[{\"Id\":"+info.get("Id").toString()+",\"CustomerID\":\""+info.get("CustomerID").toString()+"\",\"name\":\""+info.get("name").toString()+"\",\"startDate\":\""+info.get("startDate").toString()+"\",\"endDate\":\""+info.get("endDate").toString()+"\",\"IsLeader\":\""+info.get("IsLeader").toString()+"\",\"kd\":\""+info.get("kd").toString()+"\"}]";
			s = s1 ;
		}
		return s;
	}

	/**
	 * onPreExecute shows the spinner, doInBackground calls saveInfo, and onPostExecute closes the
	 * spinner. On success it closes the screen; otherwise it shows errormes.
	 */
	public void asyncSaveInfo(final String jsonstr) {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
			protected void onPostExecute(Boolean result) {
				System.out.println("返回内容：" + result);
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;// 该提示结束；
				}
				if (result) {
					Toast.makeText(EditPerSonSettings.this, "人员安排保存成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(EditPerSonSettings.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在保存人员安排信息请稍后...");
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
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;// 该提示结束；
				}
				if (result) {
					Toast.makeText(EditPerSonSettings.this, "删除人员安排成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(EditPerSonSettings.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在删除人员安排请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteInfo();
			}
		};
		mytask.execute();
	}
	
	/**
	 * Sends the JSON URL-encoded in the "data" query parameter of a POST with no body. Success
	 * needs HTTP 200 and an errorCode of 0 in the reply.
	 */
	public Boolean saveInfo(String jsonstr) {
		String url = "http://kaowu.example/KwglApi/"
				+ "kaodiananpai/EditOrCreatePerson?data="+URLEncoder.encode(jsonstr);
		// The full URL goes through MyToos.tranUrl before the request is made.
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
				JSONArray ja = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				// The server's errorMessage is stored even on success; it is shown only when the
				// result is false.
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					b = true;
				} else {
					b = false;
				}
			} else {
				// 返回错误
				b = false;
			}
		} catch (Exception e) {
			System.out.println("get personanpai error happened  ");
			// Any failure here, whether network, reading the reply or JSON parsing, gives false
			// with this fixed message.
			errormes = "保存人员安排信息失败！";
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	/**
	 * Same request and reply handling as saveInfo, but it sends only the assignment's Id.
	 */
	public Boolean deleteInfo() {
		// The Id is added to the query string without URL-encoding.
		String url = "http://kaowu.example/KwglApi/"
				+ "kaodiananpai/deletePerson?Id="+info.get("Id").toString();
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
				JSONArray ja = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					b = true;
				} else {
					b = false;
				}
			} else {
				// 返回错误
				b = false;
			}
		} catch (Exception e) {
			System.out.println("get kemulist error happened  ");
			errormes ="删除人员安排失败！";
			e.printStackTrace();
			b = false;
		}
		return b;
	}
}
