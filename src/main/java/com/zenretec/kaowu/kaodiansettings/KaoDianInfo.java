/*
 * Edits or creates one record held in the map passed in the launching intent, showing its fields
 * as a list whose rows open input dialogs; row 10 instead opens CitySelection for a result. Each
 * accepted entry is checked in changeInfo, written into the shared info map, and the whole list is
 * rebuilt from that map. Saving runs getJson to validate the map and build a URL-encoded query,
 * then asyncSaveInfo posts it on a background task to the add or edit endpoint chosen by isadd;
 * deleting posts only the record's Id. Both tasks show a progress dialog first and, on failure,
 * toast the message kept in errormes.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

public class KaoDianInfo extends MyActivity {

	public static ArrayList<HashMap<String, Object>> source;
	private ProgressDialog pdialog;
	private ListView lv;
	private KaoDianInfoAdapter sa;
	private LinearLayout myview;
	/**
	 * Field map of the record being edited, taken from the intent extra "info" in onCreate and
	 * never replaced, so every dialog, check and request works on this one map, and each
	 * setListView call builds a new adapter from it.
	 */
	private HashMap<String,Object> info;
	/**
	 * 1 when the intent extra "add" is 1: the title changes, the delete button is hidden, getJson
	 * leaves out Id and saveInfo uses addkaodian; any other value, including the default 0, means
	 * edit.
	 */
	private int isadd;
	/**
	 * Written on the background thread by saveInfo or deleteInfo and read in onPostExecute for the
	 * failure toast; a non-200 reply does not touch it, so that toast shows whatever the last
	 * request stored, or the empty string on a first failure.
	 */
	private String errormes="";
	/**
	 * Endpoint names such as addkaodian, editkaodian and deletekaodian are appended to this,
	 * followed by a query string.
	 */
	private String BaseUrl="http://exam.example/KwglApi/kaodianSetting/";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; only result code 0 with a non-null Intent is used. The
		// returned text and id go into kq and kqvalue, and getJson refuses to build a request
		// while kqvalue is empty.
		if (resultCode == 0&&data!=null) {

			Bundle b = data.getExtras(); // data为B中回传的Intent
			if(b==null)
				return;

			info.put("kq", b.getString("text"));
			info.put("kqvalue", b.getString("id"));
			setListView();

		}
	}

	
	@Override
	public void  onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kaodianinfo);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("考点设置");
		// The extra must be present, since init, getJson and deleteInfo all read from this map
		// without a null check.
		info=(HashMap<String, Object>) this.getIntent().getSerializableExtra("info");
		isadd=this.getIntent().getIntExtra("add", 0);
		if(isadd==1)
		{
			title.setText("添加考点");
		}
		// init must run after info and isadd are set, because it hides the delete button by isadd
		// and builds the list from info.
		init();
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button save = (Button) findViewById(R.id.saveinfo);
		save.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				 // A null result means getJson already showed a toast naming the first field that
				 // failed, so nothing is sent.
				 String jsonstr=getJson();
				 if(jsonstr!=null)
				 {
					asyncSaveInfo(jsonstr); 
				 }
			}
		});
		Button delete = (Button) findViewById(R.id.deleteinfo);
		delete.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Deletion runs only from the positive button; the negative one just closes the
				// dialog.
				Dialog ad = new AlertDialog.Builder(KaoDianInfo.this)
						.setTitle("您确认删除该考点吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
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
		if(isadd==1)
		{
			delete.setVisibility(View.GONE);
		}
		
		setListView();
	}

	protected void onResume() {
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void setListView() {
		// Each call throws away the old ListView and adapter and builds new ones from info, which
		// is how edits made through changeInfo or onActivityResult become visible.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);

		sa = new KaoDianInfoAdapter(getApplicationContext(), info);

		lv.setCacheColorHint(0);
		lv.setDividerHeight(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 10 is edited through CitySelection with request code 0; rows 0 to 9 get a
				// text dialog titled by getTitle.
				if(position==10)
				{
					Intent it = new Intent(KaoDianInfo.this, CitySelection.class);
					startActivityForResult(it, 0);
				}			
				else
				{
					String title=getTitle(position);
					title="请输入"+title+"！";
					String cancletitle="取消";
					final int index=position;
					final EditText inputmes = new EditText(KaoDianInfo.this);
					switch(index)
					{
					case 2:
					case 3:
						title+="(一键获取按钮获取当前所在位置)";
						cancletitle="一键获取";
						// Unsigned digits with a decimal point, so a minus sign cannot be typed
						// for rows 2 and 3; changeInfo still checks that the text parses and lies
						// in range.
						inputmes.setKeyListener(new DigitsKeyListener(false, true));
						break;
					case 6:
					case 8:
						inputmes.setInputType(InputType.TYPE_CLASS_PHONE);
						break;
					case 9:
						inputmes.setInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					}
					Dialog ad = new AlertDialog.Builder(KaoDianInfo.this)
							.setTitle(title).setView(inputmes)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											String mes = inputmes.getText()
													.toString().trim();
											changeInfo(mes,index);
										}
									})
							.setNegativeButton(cancletitle,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// For rows 2 and 3 the negative button, relabelled
											// above, fills both coordinates through getMyLocation
											// instead of only cancelling.
											if(index==2||index==3)
												getMyLocation();
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();
					ad.show();
				}
			}
		});

	}

	/*
	 * 实时显示加载数据
	 */
	public void showProDialog(final String mes) {

		// The dialog is created and shown on a new thread with its own Looper; the latch makes the
		// caller, onPreExecute on the UI thread, wait until show() has returned, so the request
		// cannot start first. Dismissing the dialog quits that Looper and ends the thread, and
		// pdialog is the handle the tasks later dismiss and clear.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(KaoDianInfo.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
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

	public String getJson()
	{
		// Stays null unless every check below passes, so a null return always follows exactly one
		// toast.
		String s=null;
		String name=info.get("kdmc").toString();
		String address=info.get("address").toString();
		String longitude=info.get("Longitude").toString();
		String latitude=info.get("Latitude").toString();
		String maxRooms=info.get("ksmax").toString();
		// Checks run in order and stop at the first failure: the five required fields must be
		// non-empty, then longitude and latitude must parse as doubles and the room count as an
		// int.
		if(name==null||name.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置考点名称",Toast.LENGTH_SHORT ).show();
		}
		else if(address==null||address.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置考点地址",Toast.LENGTH_SHORT ).show();
		}
		else if(longitude==null||longitude.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置经度",Toast.LENGTH_SHORT ).show();
		}
		else if(latitude==null||latitude.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置纬度",Toast.LENGTH_SHORT ).show();
		}
		else if(maxRooms==null||maxRooms.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置最大考室数",Toast.LENGTH_SHORT ).show();
		}
		else if(!isDoubleData(longitude))
		{
			Toast.makeText(getApplicationContext(), "请输入正确的经度",Toast.LENGTH_SHORT ).show();
		}
		else if(!isDoubleData(latitude))
		{
			Toast.makeText(getApplicationContext(), "请输入正确的纬度",Toast.LENGTH_SHORT ).show();
		}
		else if(!isIntData(maxRooms))
		{
			Toast.makeText(getApplicationContext(), "考室数必须为数字",Toast.LENGTH_SHORT ).show();
		}
		else
		{
			String zkPhone=info.get("zkdh").toString();
			String fkPhone=info.get("fkdh").toString();
			// The two phone fields are optional: each is validated with isPhoneno only when
			// non-empty.
			if(zkPhone!=null&&!zkPhone.equalsIgnoreCase("")&&!isPhoneno(zkPhone))
			{
				Toast.makeText(getApplicationContext(), "请输入正确的主考电话号码",Toast.LENGTH_SHORT ).show();	
			}
			else if(fkPhone!=null&&!fkPhone.equalsIgnoreCase("")&&!isPhoneno(fkPhone))
			{
				Toast.makeText(getApplicationContext(), "请输入正确的副主考电话号码",Toast.LENGTH_SHORT ).show();
			}
			else
			{
				String zk;
				if(info.get("zk").toString()==null)
				{
					zk="";
				}
				else
				{
					zk=info.get("zk").toString();
				}
				String zkzw;
				if(info.get("zkzw").toString()==null)
				{
					zkzw="";
				}
				else
				{
					zkzw=info.get("zkzw").toString();
				}
				String fk;
				if(info.get("fk").toString()==null)
				{
					fk="";
				}
				else
				{
					fk=info.get("fk").toString();
				}
				// kqvalue comes only from onActivityResult, so a record never given a value
				// through row 10 cannot be saved.
				String kqvalue=info.get("kqvalue").toString();
				if(kqvalue==null||kqvalue.equalsIgnoreCase(""))
				{
					Toast.makeText(getApplicationContext(), "请选择考区",Toast.LENGTH_SHORT ).show();
				}
				else
				{
					// Add mode sends no Id; edit mode puts the Id first. kd_map is always sent
					// empty, and every other value is URL-encoded, so for example an address of "a
					// b&c" is sent as "a+b%26c".
					if(isadd==1)
						s="kdmc="+encodeParam(name)+"&address="+encodeParam(address)+"&kd_map=&Longitude="+encodeParam(longitude)+"&Latitude="+encodeParam(latitude)+"&zk="+encodeParam(zk)+"&zkzw="+encodeParam(zkzw)+"&zkdh="+encodeParam(zkPhone)+"&fk="+encodeParam(fk)+"&fkdh="+encodeParam(fkPhone)+"&ksmax="+encodeParam(maxRooms)+"&kqvalue="+encodeParam(kqvalue);
					else
						s="Id="+encodeParam(info.get("Id").toString())+"&kdmc="+encodeParam(name)+"&address="+encodeParam(address)+"&kd_map=&Longitude="+encodeParam(longitude)+"&Latitude="+encodeParam(latitude)+"&zk="+encodeParam(zk)+"&zkzw="+encodeParam(zkzw)+"&zkdh="+encodeParam(zkPhone)+"&fk="+encodeParam(fk)+"&fkdh="+encodeParam(fkPhone)+"&ksmax="+encodeParam(maxRooms)+"&kqvalue="+encodeParam(kqvalue);
				}
			}
		}
		return s;
	}

	public void asyncSaveInfo(final String jsonstr) {
		// onPreExecute blocks until the progress dialog is up, doInBackground sends the request
		// off the UI thread, and onPostExecute closes the dialog, then either finishes the
		// activity or toasts errormes.
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {
				System.out.println("返回内容："+result);
				// pdialog is set to null after closing so that a later task starts with no stale
				// dialog.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result == true) {
					Toast.makeText(KaoDianInfo.this, "保存成功", Toast.LENGTH_SHORT)
							.show();
					KaoDianInfo.this.finish();
				}else
				{
					Toast.makeText(KaoDianInfo.this, errormes, Toast.LENGTH_SHORT)
						.show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在保存考点信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return saveInfo(jsonstr);
			}
		};
		mytask.execute();
	}
	
    /**
     * Same flow as asyncSaveInfo, but sends deleteInfo's request.
     */
    public void asyncDeleteInfo() {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result == true) {
					Toast.makeText(KaoDianInfo.this, "删除考点成功", Toast.LENGTH_SHORT)
							.show();
					KaoDianInfo.this.finish();
				}else
				{
					Toast.makeText(KaoDianInfo.this, errormes, Toast.LENGTH_SHORT)
						.show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在删除考点信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteInfo();
			}
		};
		mytask.execute();
	}
		
	/**
	 * The parameters travel in the URL of a POST with no body, after MyToos.tranUrl rewrites it.
	 * Only HTTP 200 with errorCode 0 gives true; errorMessage is copied into errormes even on
	 * success. Any exception, including a missing JSON key, sets a fixed failure message and
	 * returns false.
	 */
	public Boolean saveInfo(String jsonstr) {
		Boolean b;
		String url;
		if(isadd==1)
			url=BaseUrl+"addkaodian?"+jsonstr;
		else
			url=BaseUrl+"editkaodian?"+jsonstr;
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
		  HttpPost httpPost = new HttpPost(url);
		  DefaultHttpClient httpclient = new DefaultHttpClient();
		  HttpResponse response = httpclient.execute(httpPost);
		  HttpEntity entity = response.getEntity();
		  String str = EntityUtils.toString(entity);
		  System.out.println(str);
		  // A status other than 200 returns false without reading the body as JSON or changing
		  // errormes.
		  if (response.getStatusLine().getStatusCode() == 200) {
			JSONArray array = new JSONArray();
			JSONObject jb = new JSONObject(str);
			
			int error=jb.getInt("errorCode");
			errormes=jb.getString("errorMessage");
			if(error==0)
				b=true;
			else
				b=false;
			
		   } else {
			b=false;
		   }
		 } catch (Exception e) {
		  System.out.println("get kemulist error happened  ");
		  errormes="保存考点信息失败！";
		  e.printStackTrace();
		  b=false;
		 }
		 return b;
	}
	
	public Boolean deleteInfo() {
		Boolean b;
		// Only the Id is sent; the map's other fields are ignored.
		String url=BaseUrl+"deletekaodian?Id="+encodeParam(info.get("Id").toString());
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
		  HttpPost httpPost = new HttpPost(url);
		  DefaultHttpClient httpclient = new DefaultHttpClient();
		  HttpResponse response = httpclient.execute(httpPost);
		  HttpEntity entity = response.getEntity();
		  String str = EntityUtils.toString(entity);
		  System.out.println(str);
		  if (response.getStatusLine().getStatusCode() == 200) {
			JSONArray array = new JSONArray();
			JSONObject jb = new JSONObject(str);
			
			// Same rule as saveInfo: errorCode 0 means success, and the server's errorMessage is
			// kept for the toast either way.
			int error=jb.getInt("errorCode");
			errormes=jb.getString("errorMessage");
			if(error==0)
				b=true;
			else
				b=false;
			
		   } else {
			b=false;
		   }
		 } catch (Exception e) {
		  System.out.println("get kemulist error happened  ");
		  errormes="删除科目信息失败！";
		  e.printStackTrace();
		  b=false;
		 }
		 return b;
	}
	
	public String getTitle(int index)
	{
		// Rows 0 to 9 have labels; any other index, such as 10, yields the empty string.
		String title = "";
		 switch(index)
		 {
		 case 0:
			 title="考点名称";
		 	 break;
		 case 1:
			 title="考点地址";
			 break;
		 case 2:
			 title="经度";
			 break;
		 case 3:
			 title="纬度";
			 break;
		 case 4:
			 title="主考姓名";
			 break;
		 case 5:
			 title="主考职务";
			 break;
		 case 6:
			 title="主考电话";
			 break;
		 case 7:
			 title="副主考姓名";
			 break;
		 case 8:
			 title="副主考电话";
			 break;
		 case 9:
			 title="最大教室数";
			 break;

		 }
		return title;
	}
	
	public void changeInfo(String mes,int index)
	{
		 // Empty input changes nothing and skips the list rebuild, so a blank dialog, or
		 // getMyLocation finding no position, leaves the stored values as they were.
		 if(mes.length() == 0)
			 return ;
		 double lng;
		 double lat;
		 switch(index)
		 {
		 case 0:
			 info.put("kdmc", mes);
		 	 break;
		 case 1:
			 info.put("address", mes);
			 break;
		 case 2:
			 // text such as "." passes the digit keyboard but is no number
			 lng=isDoubleData(mes)?Double.valueOf(mes):Double.NaN;
			 // Longitude must lie within -180 to 180 inclusive: "120.5" is stored, while "200" or
			 // "." shows a toast and returns before the list is rebuilt.
			 if(Double.isNaN(lng)||lng>180||lng<-180)
			 {
				 Toast.makeText(this, "请输入正确的经度！", Toast.LENGTH_SHORT)
					.show();
				 return;
			 }
			 info.put("Longitude", mes);
			 break;
		 case 3:
			 // text such as "." passes the digit keyboard but is no number
			 lat=isDoubleData(mes)?Double.valueOf(mes):Double.NaN;
			 // Latitude uses the range -90 to 90 inclusive, so "95" is rejected.
			 if(Double.isNaN(lat)||lat>90||lat<-90)
			 {
				 Toast.makeText(this, "请输入正确的纬度！", Toast.LENGTH_SHORT)
					.show();
				 return;
			 }
			 info.put("Latitude", mes);
			 break;
		 case 4:
			 info.put("zk", mes);
			 break;
		 case 5:
			 info.put("zkzw", mes);
			 break;
		 case 6:
			 info.put("zkdh", mes);
			 break;
		 case 7:
			 info.put("fk", mes);
			 break;
		 case 8:
			 info.put("fkdh", mes);
			 break;
		 case 9:
			 info.put("ksmax", mes);
			 break;
		 }
		 // Reached only when the value was stored; the list is rebuilt so the new value shows.
		 setListView();
	}
	
	/**
	 * Falls back to the raw value only if UTF-8 were unsupported.
	 */
	private static String encodeParam(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Anything Double.parseDouble accepts counts, including "NaN" and "Infinity"; changeInfo's
	 * range checks reject both.
	 */
	public boolean isDoubleData(String data)
	{
		boolean b;
		try{
			Double.parseDouble(data);
			b=true;
		}
		catch(Exception e)
		{
			b=false;
		}
		return b;
	}
	/**
	 * Integer.parseInt rejects decimals such as "12.5" and values beyond the int range, so both
	 * fail here.
	 */
	public boolean isIntData(String data)
	{
		boolean b;
		try{
			int d=Integer.parseInt(data);
			b=true;
		}
		catch(Exception e)
		{
			b=false;
		}
		return b;
	}
	
	/**
	 * Accepts 11 digits grouped as 3-3-5 or 3-4-4, with an optional space or hyphen between groups
	 * and optional brackets around the first group: "138-1234-5678" and "13812345678" pass,
	 * "1234567" fails.
	 */
	public boolean isPhoneno(String phoneNumber)
	{
		boolean isValid = false;
		
		String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$"; 
		String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
		CharSequence inputStr = phoneNumber; 
		Pattern pattern = Pattern.compile(expression); 
		Matcher matcher = pattern.matcher(inputStr); 
		
		Pattern pattern2 = Pattern.compile(expression2); 
		Matcher matcher2 = pattern2.matcher(inputStr); 
		if(matcher.matches()||matcher2.matches())
		{ 
		 isValid = true; 
		}
		
		return isValid;
	}
	
	public void getMyLocation() 
	{
		// Sets the coordinates only when MyToos returns a location with both lat and lng above 0.
		// They are converted by MyToos.BMapToGPS, then latitude is applied before longitude, each
		// through changeInfo's range checks, so the list is rebuilt once per accepted value.
		HashMap<String, Object> location=MyToos.getLocalLocation(this);
		if(location==null)
		{
			// These empty-string calls return at once in changeInfo, leaving the current
			// coordinates unchanged.
			changeInfo("",3);
			changeInfo("",2);
		}
		else
		{
			double lattemp=Double.valueOf(location.get("lat").toString());
			double lngtemp=Double.valueOf(location.get("lng").toString());
			if(lattemp>0&&lngtemp>0)
			{
				HashMap<String, Object> tranpgs=MyToos.BMapToGPS(lattemp, lngtemp);
				changeInfo(tranpgs.get("lat").toString(),3);
				changeInfo(tranpgs.get("lng").toString(),2);
			}
			else
			{
				changeInfo("",3);
				changeInfo("",2);
			}	
			
		}
	}
    
}
