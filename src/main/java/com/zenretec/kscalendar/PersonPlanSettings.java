/*
 * Edits one personal calendar plan passed in through the intent's "info" map, then posts it to a
 * server or deletes it there. The map is the shared state: widgets and picker callbacks write
 * their choices into it, while date and time pieces are also kept in separate string fields that
 * saveInfo sends. Saving runs saveEdittext, then checkData, then asyncSaveInfo, whose background
 * task calls saveInfo. Deleting asks for confirmation, then asyncDeleteInfo runs deleteInfo. Both
 * tasks close the progress dialog, then either finish the screen or show errormes, which the
 * network methods set.
 */
package com.zenretec.kscalendar;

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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kszj.kwt.KWTApp;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one plan; every method below reads or writes the info map and the part strings, so
 * the order of calls decides what gets sent.
 */
public class PersonPlanSettings extends MyActivity {
/**
 * Spinner dialog made by showProDialog; each async task's onPostExecute closes it and sets it back
 * to null.
 */
private ProgressDialog pdialog;
private LinearLayout myview;
/**
 * Plan values keyed by name; the code calls toString() on them, so every key it uses (Subject,
 * StartTime, EndTime, SmsHours, IsLoop, smsSendTime, Id and the rest) must hold a non-null value
 * or a NullPointerException follows.
 */
private HashMap<String,Object> info;
/**
 * Intent flag "add": 0 means an existing plan is being edited and keeps the delete button visible;
 * any other value hides it.
 */
private int isadd;
private EditText phonenoedit;
private EditText subjectedit;
private EditText addressedit;
private EditText beizhuedit;
private ListView lv;
private CheckBox isalldaybox;
private CheckBox issendsms;
private Button stardatebt;
private Button enddatebt;
private Button senddatebt;
private Spinner sendtype;
private Spinner sendpinlv;
private LinearLayout smslinear;//smsnoticelinear
private LinearLayout sendtimelinear;
/**
 * Calendars behind the pickers; each is reset to the current time when its button is tapped, then
 * filled by dateSetListener and timeSetListener.
 */
Calendar sendTime;
/**
 * Reminder lead values, paired by index with chaxunitemsstr; index 0 ("自定义") holds 0 and makes the
 * user pick an explicit send time instead.
 */
private int[] chaxunitems={0,1,5,15,30,60,180,1440};
private String[] chaxunitemsstr={"自定义","准时","五分钟前","十五分钟前","三十分钟前","一小时前","三小时前","一天前"};
/**
 * Repeat values paired by index with chaxunitems2str; they match hour counts: 24 for a day, 168 =
 * 7×24 for a week, 720 = 30×24, 8760 = 365×24.
 */
private int[] chaxunitems2={0,24,168,720,8760};
private String[] chaxunitems2str={"不重复","每天","每周","每月","每年"};
/**
 * Mirrors of the two checkboxes, read by setAllDayEvent, setSMSType and the date callback.
 */
boolean isalldaytype;
boolean issmstype;
/**
 * Text for the failure toast; the network methods set it on the worker thread and onPostExecute
 * reads it afterwards.
 */
private String errormes;
Calendar startTime;	 //用来保存时间
Calendar endTime;	 //用来保存时间
/**
 * Which picker is open: 0 start, 1 end, any other value the SMS send time; both shared listeners
 * branch on it.
 */
int datetype;
@Override
public void onCreate() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.jihuainfo);
    errormes="";
    datetype=0;
    isadd=0;
    info = (HashMap<String, Object>) getIntent().getSerializableExtra("info");
    // isadd stays 0 when the extra is absent, which treats the screen as editing and shows delete.
    isadd = getIntent().getIntExtra("add",0);
    init();
}
/**
 * Date and time parts sent by saveInfo; filled from the map at load and rewritten by the pickers.
 * An empty date part means nothing is chosen.
 */
private String stpartdate="";
private String etpartdate="";
private String sdpartdate="";
private String etparttime="";
private String stparttime="";
private String sdparttime="";
/**
 * Finds views and wires listeners, calling setInitData last so the map fills widgets only after
 * every listener it may trigger exists.
 */
public void init(){
	myview=(LinearLayout) findViewById(R.id.mylayout);
	Button back=(Button) findViewById(R.id.back);
	back.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
		}
		
	});
	Button save=(Button) findViewById(R.id.saveanpai);
	save.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Edit text is copied into the map first because checkData reads Subject and smsMobile
			// from the map, not from the widgets.
			saveEdittext();
			if(checkData()){
				asyncSaveInfo();
			}
		}
		
	});
	Button deletebt=(Button) findViewById(R.id.deleteanpai);
	deletebt.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			Dialog ad = new AlertDialog.Builder(PersonPlanSettings.this)
            .setTitle("您确认删除该计划安排吗？")
            .setPositiveButton("确定", new
            DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                   asyncDeleteInfo();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            }).create();
			ad.show();
			
		}
		
	});
	if(isadd==0)deletebt.setVisibility(View.VISIBLE);else deletebt.setVisibility(View.GONE);
	stardatebt=(Button) findViewById(R.id.stardate);
	stardatebt.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View v) {
			datetype=0;
			// The picker opens at today's date, not at the saved start; the earlier startTime
			// object is replaced.
			startTime = Calendar.getInstance(Locale.CHINA);
			new MyDatePickerDialog(PersonPlanSettings.this,dateSetListener,startTime.get(Calendar.YEAR),startTime.get(Calendar.MONTH),startTime.get(Calendar.DAY_OF_MONTH)).show();
		}
		
	});
	enddatebt=(Button) findViewById(R.id.enddate);
	enddatebt.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			datetype=1;
			endTime = Calendar.getInstance(Locale.CHINA);
			new MyDatePickerDialog(PersonPlanSettings.this,dateSetListener,endTime.get(Calendar.YEAR),endTime.get(Calendar.MONTH),endTime.get(Calendar.DAY_OF_MONTH)).show();
		}
	});
	senddatebt=(Button) findViewById(R.id.sendtime);
	senddatebt.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			datetype=2;
			sendTime = Calendar.getInstance(Locale.CHINA);
			new MyDatePickerDialog(PersonPlanSettings.this,dateSetListener,sendTime.get(Calendar.YEAR),sendTime.get(Calendar.MONTH),sendTime.get(Calendar.DAY_OF_MONTH)).show();
		}
	});
    sendtype=(Spinner)findViewById(R.id.spinner_sendtype);
 	sendpinlv=(Spinner)findViewById(R.id.spinner_sendpinlv);
 	//创建ArrayAdapter,再把适配器设置给Spinner
 	ArrayAdapter<String> adapter1= new ArrayAdapter<String>(PersonPlanSettings.this,android.R.layout.simple_spinner_item,chaxunitemsstr);
    ArrayAdapter<String> adapter2= new ArrayAdapter<String>(PersonPlanSettings.this,android.R.layout.simple_spinner_item,chaxunitems2str);
    //设置下拉列表下拉时的列表项的样式 
    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    //将适配器添加到Spinner对象中
    sendtype.setAdapter(adapter1);
 	sendpinlv.setAdapter(adapter2);
	sendtype.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		   // Index 0 shows the send-time row and seeds sdpartdate/sdparttime from smsSendTime, or
		   // from now when that is empty; any other index hides the row and clears both parts.
		   info.put("SmsHours",chaxunitems[arg2]);
		   if(arg2==0){
			   sendtimelinear.setVisibility(View.VISIBLE);
			   if(info.get("smsSendTime").toString().equalsIgnoreCase("")){
				   // With no stored send time, now fills the button and both parts, but
				   // smsSendTime itself stays empty until timeSetListener writes it.
				   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				   Date now=new Date();
				   	String curstartime= dateFormat.format(now);  //当期日期
					SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
					sdpartdate=dateFormat1.format(now);
					SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
					sdparttime=dateFormat2.format(now);
					senddatebt.setText(curstartime);
			   }else{
				   sdpartdate="";
				   sdparttime="";
				   senddatebt.setText(info.get("smsSendTime").toString());
				   SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				   Date last=null;
					try {
						// Stored text must match yyyy-MM-dd HH:mm; on ParseException both parts
						// stay empty as set just above.
						last = dateFormat1.parse(info.get("smsSendTime").toString());
						   SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
							sdpartdate=dateFormat2.format(last);
							SimpleDateFormat dateFormat3 = new SimpleDateFormat("HH:mm");
							sdparttime=dateFormat3.format(last);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				   
			   }
		   }else{
			   sdpartdate="";
			   sdparttime="";
				sendtimelinear.setVisibility(View.GONE);   
		   }			
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	});
	sendpinlv.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		   info.put("DatePartUnit",chaxunitems2[arg2]);	
		   // Any nonzero unit, such as 168 for weekly, sets IsLoop to "true"; the "不重复" entry with
		   // value 0 sets "false".
		   if(Integer.valueOf(info.get("DatePartUnit").toString())!=0){
				info.put("IsLoop","true");
			}else{
				info.put("IsLoop","false");
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	});
	subjectedit=(EditText) findViewById(R.id.subjectwords);
	addressedit=(EditText) findViewById(R.id.address);
	beizhuedit=(EditText) findViewById(R.id.beizhu);
	phonenoedit=(EditText) findViewById(R.id.phoneno);
	isalldaybox=(CheckBox) findViewById(R.id.isallday);
	issendsms=(CheckBox) findViewById(R.id.issmsnotice);
	smslinear=(LinearLayout) findViewById(R.id.smsnoticelinear);
	sendtimelinear=(LinearLayout) findViewById(R.id.sendtimelinear);
	isalldaybox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The flag goes into the map before setAllDayEvent so it rebuilds button texts and
			// StartTime/EndTime under the new mode.
			isalldaytype=isChecked;
			info.put("IsAllDayEvent",isChecked?"true":"false");
			setAllDayEvent();
		}
	});
	issendsms.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			issmstype=isChecked;
			info.put("IsSmsNotice",isChecked?"true":"false");
			setSMSType();
		}
	});
	setInitData();
}
public void setInitData(){
	subjectedit.setText(info.get("Subject").toString());
	// setAllDayEvent runs before isalldaytype is loaded, so it uses the field's current value; if
	// setChecked then changes the box, its listener runs setAllDayEvent again with the loaded
	// flag.
	setAllDayEvent();
	isalldaytype=Boolean.valueOf(info.get("IsAllDayEvent").toString());
	isalldaybox.setChecked(isalldaytype);
	addressedit.setText(info.get("Location").toString());
	beizhuedit.setText(info.get("Description").toString());
	issmstype=Boolean.valueOf(info.get("IsSmsNotice").toString());
	issendsms.setChecked(issmstype);
	// setSMSType chooses the spinner positions; their listeners then write SmsHours, DatePartUnit
	// and IsLoop back into the map.
	setSMSType();
}
/**
 * Splits StartTime/EndTime, which must be empty or hold the date in characters 0-9 and the time
 * from index 11 on. A 16-character "yyyy-MM-dd HH:mm" value yields date chars 0-9 and time chars
 * 11-15. In all-day mode the buttons show only the date and the times are forced to 00:00 and
 * 23:59.
 */
public void setAllDayEvent(){
	String star=info.get("StartTime").toString();
	String end=info.get("EndTime").toString();
	if(isalldaytype){
		if(star.equalsIgnoreCase("")){
			stardatebt.setText("");
		}else{
			stardatebt.setText(star.substring(0, 10));
			stpartdate=star.substring(0, 10);
			stparttime="00:00";
		}
		if(end.equalsIgnoreCase("")){
			enddatebt.setText("");
		}else{
			enddatebt.setText(end.substring(0, 10));
			etpartdate=end.substring(0, 10);
			etparttime="23:59";
		}
	}else{
		if(star.equalsIgnoreCase("")){
			stardatebt.setText("");
		}else{
			stardatebt.setText(star);
			stpartdate=star.substring(0, 10);
			stparttime=star.substring(11);
		}
		if(end.equalsIgnoreCase("")){
			enddatebt.setText("");
		}else{
			enddatebt.setText(end);
			etpartdate=end.substring(0, 10);
			etparttime=end.substring(11);
		}
	}
	// The map values are rebuilt from the parts, so loading an all-day plan turns an end time of
	// 18:30 into 23:59; an empty date part leaves the value empty.
	info.put("StartTime",stpartdate.equals("")?"":new StringBuilder(stpartdate).append(" ").append(stparttime).toString());
	info.put("EndTime",etpartdate.equals("")?"":new StringBuilder(etpartdate).append(" ").append(etparttime).toString());
}
/**
 * Shows or hides the SMS block and selects both spinners from the map; nothing here changes when
 * SMS notice is off.
 */
public void setSMSType(){
	if(issmstype){
		smslinear.setVisibility(View.VISIBLE);
	    phonenoedit.setText(info.get("smsMobile").toString());
	    // SmsHours must be numeric text, since Integer.valueOf throws NumberFormatException
	    // otherwise.
	    if(Integer.valueOf(info.get("SmsHours").toString())==0){
	    	sendtype.setSelection(0);
	    	sendtimelinear.setVisibility(View.VISIBLE);
	    	senddatebt.setText(info.get("smsSendTime").toString());
		}else{
			 // A value missing from chaxunitems falls back to position 0, the custom entry.
			 int position= getselectedposition(info.get("SmsHours").toString(), 0);
			 sendtimelinear.setVisibility(View.GONE);
			 sendtype.setSelection(position);
			 senddatebt.setText(chaxunitemsstr[position]);
		}
	    // A non-looping plan selects position 0, the "不重复" entry, whatever DatePartUnit holds.
	    if(Boolean.valueOf(info.get("IsLoop").toString())){       
	        int position =getselectedposition(info.get("DatePartUnit").toString(), 1);
	        sendpinlv.setSelection(position);
		}else{
			sendpinlv.setSelection(0);
		}
	}else{
		smslinear.setVisibility(View.GONE);
	}
}
/**
 * Date picker used for all three date buttons; its empty onStop means the base dialog's stop step
 * never runs when it closes.
 */
public class MyDatePickerDialog extends DatePickerDialog {
	   @Override
	protected void onStop() {
	    //不调用super.onStop()
	   }
	public MyDatePickerDialog(Context context, int theme,
			DatePickerDialog.OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
	}
	public MyDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack,
	                            int year, int monthOfYear, int dayOfMonth) {
	    super(context, callBack, year, monthOfYear, dayOfMonth);
	   }
}
/**
 * Time picker with the same empty onStop as MyDatePickerDialog.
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
/**
 * Shared by all three date buttons; datetype picks the calendar. All-day start and end take only a
 * date and write the map at once; every other case opens the 24-hour time picker, and
 * timeSetListener writes the map.
 */
DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,int dayOfMonth) {
	     if(datetype==0){
	    	 startTime.set(Calendar.YEAR, year);
	    	 startTime.set(Calendar.MONTH, monthOfYear);
	    	 startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    	 startTime.set(Calendar.SECOND, 0);
	    	 // Month gets +1 because Calendar counts months from 0. Parts are not zero-padded:
	    	 // month index 2 with day 5 gives "3-5" after the year.
	    	 stpartdate=new StringBuilder(String.valueOf(year)).append("-").append(monthOfYear+1).append("-").append(dayOfMonth).toString();
	    	    if(isalldaytype){
	    	    	 startTime.set(Calendar.HOUR_OF_DAY, 0);
	       			 startTime.set(Calendar.MINUTE, 0);
					 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00");
				 	 String curstartime= dateFormat.format(startTime.getTime());
					 // All-day start is stored at 00:00, so checkData can still parse it with the
					 // HH:mm pattern.
					 info.put("StartTime", curstartime);
					 SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
				 	 String curstartime1= dateFormat1.format(startTime.getTime());
					 stardatebt.setText(curstartime1);
					 stparttime="00:00";
		    	    }else{
			             //日期选择完之后再弹出时间选择框（24小时制）
			             new MyTimePickerDialog(PersonPlanSettings.this,timeSetListener,startTime.get(Calendar.HOUR_OF_DAY), 
			            		 startTime.get(Calendar.MINUTE),true).show();
		    	    }
	     }else if(datetype==1){
	    	 endTime.set(Calendar.YEAR, year);
	    	 endTime.set(Calendar.MONTH, monthOfYear);
	    	 endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    	 endTime.set(Calendar.SECOND, 0);
	    	 etpartdate=new StringBuilder(String.valueOf(year)).append("-").append(monthOfYear+1).append("-").append(dayOfMonth).toString();
	    	  if(isalldaytype){
	    		    endTime.set(Calendar.HOUR_OF_DAY, 0);
	     			endTime.set(Calendar.MINUTE,0);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00");
				 	String curstartime= dateFormat.format(endTime.getTime());
					// EndTime in the map holds 00:00 while etparttime becomes 23:59; saveInfo
					// sends only the date parts for all-day plans, so the map's time is used only
					// by checkData.
					info.put("EndTime", curstartime);
					SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
				 	String curstartime1= dateFormat1.format(endTime.getTime());
					enddatebt.setText(curstartime1);
					etparttime="23:59";
		    	  }else{
	    	 new MyTimePickerDialog(PersonPlanSettings.this,timeSetListener,endTime.get(Calendar.HOUR_OF_DAY), 
	    			 endTime.get(Calendar.MINUTE),true).show();
		    	  }
	     }else{
	    	 sendTime.set(Calendar.YEAR, year);
	    	 sendTime.set(Calendar.MONTH, monthOfYear);
	    	 sendTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    	 sendTime.set(Calendar.SECOND, 0);
	    	 // Send time has no all-day branch; it always asks for a clock time next.
	    	 sdpartdate=new StringBuilder(String.valueOf(year)).append("-").append(monthOfYear+1).append("-").append(dayOfMonth).toString();
	    	 new MyTimePickerDialog(PersonPlanSettings.this,timeSetListener,sendTime.get(Calendar.HOUR_OF_DAY), 
	    			 sendTime.get(Calendar.MINUTE),true).show();
	     }
	    }
	};
	
	/**
	 * Completes a date pick. The map and button get zero-padded HH:mm, while the part string is
	 * not padded: hour 9, minute 5 gives "9:5" in the part and "09:05" in the map.
	 */
	TimePickerDialog.OnTimeSetListener timeSetListener = 
            new TimePickerDialog.OnTimeSetListener() {
                @Override
		        public void onTimeSet(TimePicker view, 
		        		int hourOfDay,int minute) {
                	if(datetype==0){
                		startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	           			 startTime.set(Calendar.MINUTE, minute);
            			stparttime=new StringBuilder(String.valueOf(hourOfDay)).append(":").append(minute).toString();
						 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					 	 String curstartime= dateFormat.format(startTime.getTime());
						 info.put("StartTime", curstartime);
						 stardatebt.setText(curstartime);
                	}else if(datetype==1){
	            			endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	            			endTime.set(Calendar.MINUTE,minute);
	            			 etparttime=new StringBuilder(String.valueOf(hourOfDay)).append(":").append(minute).toString();
	            			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						 	String curstartime= dateFormat.format(endTime.getTime());
							info.put("EndTime", curstartime);
							enddatebt.setText(curstartime);
                	}else{
	            			sendTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	            			sendTime.set(Calendar.MINUTE,minute);
	            			 sdparttime=new StringBuilder(String.valueOf(hourOfDay)).append(":").append(minute).toString();
	            			 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						 	 String curstartime= dateFormat.format(sendTime.getTime());
							 // Only this path writes smsSendTime, which setSMSType shows when the
							 // custom lead is chosen.
							 info.put("smsSendTime", curstartime);
							senddatebt.setText(curstartime);
                		}
                	}
	        };
@Override
protected void onResume() 
{
super.onResume();
}
/**
 * Back finishes without saving and returns true so the key is consumed; other keys go to the base
 * class.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean flag = false;
	if (keyCode == KeyEvent.KEYCODE_BACK)
	{
		finish();
		flag = true;
	} else {
		flag = super.onKeyDown(keyCode, event);
		}
		return flag;
}
//显示等待框
public void showProDialog(String mes){
  // The dialog is built on a new thread that prepares its own Looper; Looper.loop() keeps that
  // thread running so the dialog has a message queue. Any earlier dialog is closed first.
  Thread thread= new Thread(new Runnable(){
   public void run(){
	   Looper.prepare(); 
	   if(pdialog!=null){
	 	  pdialog.cancel();
	 	  pdialog.dismiss();
	 	  pdialog=null;
	   }
      pdialog = new ProgressDialog(PersonPlanSettings.this);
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
/**
 * Checks run in a fixed order: start present, end present, start not after end, subject, then
 * phone number only when SMS notice is on. The first failure shows a toast and returns false.
 * Equal start and end pass because after() is strict. A time that can't be parsed fails too.
 */
public boolean checkData(){
	String startime= info.get("StartTime").toString();
	String endtime= info.get("EndTime").toString();
	if(startime.equalsIgnoreCase("")){
		Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
		return false;
	}else if(endtime.equalsIgnoreCase("")){
		Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
		return false;
	}else{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date stardate=null;
		Date enddate=null;
		try {
			 stardate = dateFormat.parse(startime);
			 enddate = dateFormat.parse(endtime);
			 Date now=new Date();
			 if(stardate.after(enddate)){
				 Toast.makeText(this, "开始时间晚于结束时间请重新选择", Toast.LENGTH_SHORT).show();
				 return false;
			 }
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(this, "时间格式错误，请重新选择", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(info.get("Subject").toString().equalsIgnoreCase("")){
          Toast.makeText(this, "请输入主题内容", Toast.LENGTH_SHORT).show();
          return false;
		}else{
			 if(Boolean.valueOf(info.get("IsSmsNotice").toString())){
				 if(info.get("smsMobile").toString().equalsIgnoreCase("")){
			         Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			         return false;
				 }else{
					 if(!MyToos.isPhoneNumberValid(info.get("smsMobile").toString())){
						 Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				         return false;
					 }
				 }
			 }
			 return true;
		}
	}
}
//-------------------------------------------------保存计划安排--------------------------------------------------
@SuppressWarnings("unchecked")
public void asyncSaveInfo(){
	 // doInBackground runs saveInfo off the main thread; onPostExecute closes the dialog and
	 // either finishes the screen or shows errormes.
	 AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {                    
         @Override                                                             
         protected void onPostExecute(Boolean result) {  
             if(pdialog!=null){
                 pdialog.cancel();
                 pdialog.dismiss();
                 pdialog=null;
             }
             if(result){
            	 Toast.makeText(PersonPlanSettings.this, "保存成功", Toast.LENGTH_SHORT).show();
            	 finish();
             }else{
                 Toast.makeText(PersonPlanSettings.this, errormes, Toast.LENGTH_SHORT).show();
             }
         } 
         @Override                                               
         protected void onPreExecute() {  
         }                                                                   

         @Override  
         protected Boolean doInBackground(Void... params) {  
            return saveInfo();
         }   
     };
     // The dialog is requested before execute, from the main thread.
     showProDialog("正在保存信息请稍后...");
     mytask.execute();
}

/**
 * Truncates to strlength characters and appends "...": cutStr("abcdef", 3) gives "abc..."; text no
 * longer than strlength is returned as is.
 */
public static String cutStr(String text,int strlength){
	 String temp=text;
	 if(temp.length()>strlength){
		 temp=new StringBuilder(text.substring(0, strlength)).append("...").toString();
	 }
	 return temp;
}

/**
 * Posts to the tranUrl form of url and expects JSON with errorCode, errorMessage and result.
 * Returns a list of maps with "id" and "text" per result item, or null on non-200 status, a
 * nonzero errorCode, an empty result or any exception; errormes is set on each path.
 */
public ArrayList<HashMap<String, Object>> getSourceData(String url) {
	ArrayList<HashMap<String, Object>> data=new ArrayList<HashMap<String, Object>>();
	String requestUrl = MyToos.tranUrl(this,url);
    try {
    	HttpPost httpPost = new HttpPost(requestUrl);
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpResponse response=httpclient.execute(httpPost);
	    HttpEntity entity = response.getEntity();
	    String responseText = EntityUtils.toString(entity);
	    if(response.getStatusLine().getStatusCode()==200){
	    	JSONArray jsonarray=new JSONArray();
	    	JSONObject  jsonObject = new JSONObject(responseText);
	    	int error= jsonObject.getInt("errorCode");
	    	// errormes takes the server's message even when errorCode is 0.
	    	errormes= jsonObject.getString("errorMessage");
	    	if(error==0){
	    		// An empty result is checked as text before getJSONArray; a result that is not an
	    		// array throws and ends in the catch with null.
	    		if(jsonObject.getString("result").equalsIgnoreCase("[]")){
	    			errormes="没有相关数据";
					data=null;
				}else{
					jsonarray= jsonObject.getJSONArray("result");
					if(jsonarray.toString().equalsIgnoreCase("[]")){
						 errormes="没有相关数据";
						 data=null;
					}else if(jsonarray!=null&&jsonarray.length()>0){
						 for (int i = 0; i < jsonarray.length(); i++) {
						    	HashMap<String,Object> item=new HashMap<String,Object>();
						    	JSONObject obj=jsonarray.getJSONObject(i);
						    	item.put("id", obj.getInt("id"));
						    	item.put("text",obj.getString("text"));
						    	data.add(item);
						  }
					}
				}  
	    	}else{
	    		data=null;
	    	}
	    }else{
	    	errormes="获取数据失败！";
			data=null;
	    }
	  } catch (Exception e) {
	   System.out.println("get conditionselection error happened  ");
	   errormes="获取数据失败！";
	   e.printStackTrace();
	   data=null;
	  }
	return data;
}
/**
 * Maps a stored value to its spinner index: type 0 searches chaxunitems, any other type
 * chaxunitems2. "168" with type 1 gives 2; no match gives 0. Non-numeric value throws
 * NumberFormatException.
 */
public int getselectedposition(String value,int type){
    int position=0;
    if(type==0){
    	for(int i=0;i<chaxunitems.length;i++){
    		if(chaxunitems[i]==Integer.valueOf(value)){
    			position=i;
    			break;
    		}
    	}
    }else{
    	for(int i=0;i<chaxunitems2.length;i++){
    		if(chaxunitems2[i]==Integer.valueOf(value)){
    			position=i;
    			break;
    		}
    	}
    }
	return position;
}

/**
 * Builds a URL-encoded form from the map and the part strings and posts it with the shared
 * cookies. True only on HTTP 200 with errorCode 0; every failure, including an exception, returns
 * false with errormes set.
 */
public Boolean saveInfo(){
	 try {
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("id",info.get("Id").toString()));
		// Time parts are sent only for timed plans; all-day plans send dates alone.
		if(!Boolean.valueOf(info.get("IsAllDayEvent").toString())){
			params.add(new BasicNameValuePair("stparttime",stparttime));
	        params.add(new BasicNameValuePair("etparttime",etparttime));
		}
		params.add(new BasicNameValuePair("stpartdate",stpartdate));
        params.add(new BasicNameValuePair("etpartdate",etpartdate));
		params.add(new BasicNameValuePair("Subject",info.get("Subject").toString()));
	    // These two fields are fixed and sent with every save.
	    params.add(new BasicNameValuePair("timezone","8"));
	    params.add(new BasicNameValuePair("colorvalue","-1"));
	    params.add(new BasicNameValuePair("IsAllDayEvent",info.get("IsAllDayEvent").toString()));
        params.add(new BasicNameValuePair("Location",info.get("Location").toString()));
        params.add(new BasicNameValuePair("Description",info.get("Description").toString()));
        params.add(new BasicNameValuePair("IsSmsNotice",info.get("IsSmsNotice").toString()));
		// SMS fields, including the custom send parts, are sent only when SMS notice is on.
		if(Boolean.valueOf(info.get("IsSmsNotice").toString())){
			params.add(new BasicNameValuePair("sdpartdate",sdpartdate));
			params.add(new BasicNameValuePair("sdparttime",sdparttime));
		    params.add(new BasicNameValuePair("smstime",info.get("SmsHours").toString()));
		    params.add(new BasicNameValuePair("smsMobile",info.get("smsMobile").toString()));
		    params.add(new BasicNameValuePair("datepartunit",info.get("DatePartUnit").toString()));
		}
        String url="https://calendar.example/api/addoreditcalendar";
		HttpPost httpPost = new HttpPost(url);
	    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    // Copies the app's stored cookies into this client so the request carries the same
	    // session.
	    for(int i=0;i<KWTApp.cookies.size();i++){
			   httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
		   }
	    HttpResponse response=httpclient.execute(httpPost);
	    HttpEntity entity = response.getEntity();
	    String responseText = EntityUtils.toString(entity);
	    System.out.println(responseText);
	    if(response.getStatusLine().getStatusCode()==200){
	    	JSONArray jsonarray=new JSONArray();
	    	JSONObject  jsonObject = new JSONObject(responseText);
	    	int error= jsonObject.getInt("errorCode");
	    	// errormes is replaced by the server's message on any parsed reply, success or not.
	    	errormes=jsonObject.getString("errorMessage");
	    	if(error==0){
	    		return true;
	    	}else{
	    		return false;
	    	}
	    }else{
	    	errormes="保存失败！";
	    	return false;
	    }
	  } catch (Exception e) {
	   System.out.println("get saveinfo error happened  ");
	   errormes="保存失败！";
	   e.printStackTrace();
	   return false;
	  }
}
/**
 * Values are trimmed, so a subject of only spaces is stored as empty and fails checkData.
 */
public void saveEdittext(){
	info.put("Subject",subjectedit.getText().toString().trim());
	info.put("Location",addressedit.getText().toString().trim());
	info.put("Description",beizhuedit.getText().toString().trim());
	info.put("smsMobile",phonenoedit.getText().toString().trim());
}
//-------------------------------------------------删除计划安排--------------------------------------------------
@SuppressWarnings("unchecked")
public void asyncDeleteInfo(){
	 // Same result handling as asyncSaveInfo, but here the progress dialog is requested in
	 // onPreExecute.
	 AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {                    
         @Override                                                             
         protected void onPostExecute(Boolean result) {  
             if(pdialog!=null){
                 pdialog.cancel();
                 pdialog.dismiss();
                 pdialog=null;
             }
             if(result){
            	 Toast.makeText(PersonPlanSettings.this, "删除计划安排成功", Toast.LENGTH_SHORT).show();
            	 finish();
             }else{
                 Toast.makeText(PersonPlanSettings.this, errormes, Toast.LENGTH_SHORT).show();
             }
         } 
         @Override                                               
         protected void onPreExecute() {  
        	 showProDialog("正在删除计划安排请稍后...");
         }                                                                   
         @Override  
         protected Boolean doInBackground(Void... params) {  
            return deleteInfo();
         }   
     };
     mytask.execute();
}

public Boolean deleteInfo(){
	// The plan id goes into the query string, and tranUrl converts the whole URL before the post.
	String url="https://calendar.example/api/deletecalendar?id="+info.get("Id").toString();
	url= MyToos.tranUrl(this,url);
	System.out.println(url);
	 try {
		 HttpPost httpPost = new HttpPost(url);
		 DefaultHttpClient httpclient = new DefaultHttpClient();
		 for(int i=0;i<KWTApp.cookies.size();i++){
			   httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
		 }
		 HttpResponse response=httpclient.execute(httpPost);
		 HttpEntity entity = response.getEntity();
		 String responseText = EntityUtils.toString(entity);
		 // A non-200 status returns false without touching errormes, so the toast shows whatever
		 // text errormes last held.
		 if(response.getStatusLine().getStatusCode()==200){
	    	JSONArray jsonarray=new JSONArray();
	    	JSONObject  jsonObject = new JSONObject(responseText);
	    	int error= jsonObject.getInt("errorCode");
	    	errormes=jsonObject.getString("errorMessage");
	    	if(error==0){
	    		return true;
	    	}else{
	    		return false;
	    	}
	    }else{
	    	return false;
	    }
	  } catch (Exception e) {
	   System.out.println("get deleteanpai error happened  ");
	   errormes="删除计划安排失败！";
	   e.printStackTrace();
	    return false;
	  }
	}
}
