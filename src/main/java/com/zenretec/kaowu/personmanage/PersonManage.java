/*
 * Loads and lists the people or the vehicles of one area, switched by two tabs. Each load runs in
 * an AsyncTask. If no area id is known yet, the first node of an area-tree request supplies one. A
 * POST for the person or car list is then parsed into maps of string fields and stored in the
 * field of the tab that was active when the load began. setListView binds the active tab's list,
 * and a tapped row opens PersonLocation with that row's map. Choosing an area in CitySelection
 * reloads the list.
 */
package com.zenretec.kaowu.personmanage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.content.DialogInterface;

import com.zenretec.kaowu.kaodiansettings.CitySelection;

import java.net.URLDecoder;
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

public class PersonManage extends MyActivity {
	private boolean isperson=true;//当前查询的是人还是车辆
	private ListView listView;
	private PersonListAdapter listAdapter;
	/**
	 * Row index that setListView scrolls the person list to after rebinding; carplace does the
	 * same for the car list.
	 */
	private int personplace=0;
	private int carplace=0;
	/**
	 * Cached results per tab. A failed or empty load leaves null here, so the next tab click
	 * reloads instead of rebinding.
	 */
	private ArrayList<HashMap<String, Object>> personsource;
	private ArrayList<HashMap<String, Object>> carsource;
	private ProgressDialog pdialog;
	private String errorMessage="";
	/**
	 * An empty or null area id makes the background load look up a default area first.
	 */
	private String areaid="";
	private String cityname="";
	private Button selectcity;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result with code 0 and extras is read as an area chosen in CitySelection. Only the
		// current tab is reloaded, so the other tab's cache still holds the previous area's data.
		if(resultCode==0&&data!=null)//选择了地区返回
		{
			Bundle b = data.getExtras();
			if(b!=null)
			{
				areaid=b.getString("id");
				cityname=b.getString("text");
			    selectcity.setText(cityname);
			    asyncGetPersonList();
			}
		}
	}
	@Override
	public void onCreate() {
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.personmanage);
		// An exception from init or from starting the load is only printed, and the activity stays
		// open.
		try
		{
			init();
			//默认获取人员列表
			asyncGetPersonList();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void init()
	{
		listView=(ListView)findViewById(R.id.list);
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}});
		final TextView personmanage=(TextView) findViewById(R.id.personlist);
		final TextView carmanage=(TextView) findViewById(R.id.carlist);
		selectcity=(Button)findViewById(R.id.selectcity);
		// When started with isrili set, the caller's area id and name are used, so the first load
		// skips getCityId.
		boolean isrili=getIntent().getBooleanExtra("isrili", false);
		if(isrili)
		{
			areaid=getIntent().getStringExtra("areaid");
			cityname=getIntent().getStringExtra("areaname");
			selectcity.setText(cityname);
		}
		
		personsource=new ArrayList<HashMap<String, Object>>();
		carsource=new ArrayList<HashMap<String, Object>>();
		personmanage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Only a real switch does anything; tapping the already active tab is ignored. A
				// non-empty cache is rebound, and anything else triggers a load for this tab.
				if(isperson==false)
				{
					isperson=true;
					personmanage.setTextColor(Color.rgb(222, 67, 78));
					carmanage.setTextColor(Color.WHITE);
					personmanage.setBackgroundResource(R.drawable.friends_title_chat);
					carmanage.setBackgroundResource(0);
					if(personsource==null||personsource.size()==0)
						{asyncGetPersonList();}
					else
						setListView();
				}
			}});
		carmanage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(isperson==true)
				{
					isperson=false;
					personmanage.setTextColor(Color.WHITE);
					carmanage.setTextColor(Color.rgb(222, 67, 78));
					personmanage.setBackgroundResource(0);
					carmanage.setBackgroundResource(R.drawable.friends_title_fenzu);
					if(carsource==null||carsource.size()==0)
						{asyncGetPersonList();}
					else
						setListView();
				}
			}});
		selectcity.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Request code 0; the chosen area comes back through onActivityResult.
				Intent it=new Intent(PersonManage.this,CitySelection.class);
				startActivityForResult(it, 0);
			}});
	}
	/**
	 * A null or empty source gives a null adapter, which clears the list.
	 */
	public void setListView()
	{
		if(isperson)
		{
			if(personsource==null||personsource.size()==0)
				listAdapter=null;
			else
				listAdapter=new PersonListAdapter(PersonManage.this, personsource,true);
		}
		else
		{
			if(carsource==null||carsource.size()==0)
				listAdapter=null;
			else
				listAdapter=new PersonListAdapter(PersonManage.this, carsource,false);
		}
		if(isperson)
		{
			listView.setAdapter(listAdapter);
			listView.setSelectionFromTop(personplace, 0);
		}
		else
		{
			listView.setAdapter(listAdapter);
			listView.setSelectionFromTop(carplace, 0);
		}
			// The listener is set again on each bind. The row position indexes the active tab's
			// source, which is the same list the adapter was built from.
			listView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
			    											int position, long id) {
					try
					{
						//获取所有人或车辆最近一次的位置函数
						Intent it=new Intent(PersonManage.this,PersonLocation.class);
						if(isperson)
						{
							HashMap<String, Object> info = personsource.get(position);
							it.putExtra("info", info);
							// Stored fields are URL-decoded as UTF-8 before use as a title. A car
							// title looks like name(number). A missing key or a decode error is
							// printed, and no screen opens.
							String name=URLDecoder.decode(info.get("CustomerName").toString(),"UTF-8");
							it.putExtra("title", name);
						}
						else
						{
							HashMap<String, Object> info = carsource.get(position);
							it.putExtra("info", info);
							String name=URLDecoder.decode(info.get("UserName").toString(),"UTF-8");
							String phone=URLDecoder.decode(info.get("CarNumber").toString(),"UTF-8");
							it.putExtra("title", name+"("+phone+")");
						}
						it.putExtra("isperson", isperson);
						startActivity(it);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}});
	}
	public void asyncGetPersonList()
	{
		// The tab is captured at start, so switching tabs mid-load still files the result under
		// the original tab. setListView, however, shows whichever tab is active when the load
		// ends.
		final boolean person = isperson; // the tab this load is for
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// cityname may have been filled in by getCityId during the background step.
				selectcity.setText(cityname);
				if (person) 
					personsource = result;
				else
					carsource = result;
				PersonManage.this.setListView();
			}
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				ArrayList<HashMap<String, Object>> datas = null;
				// If no default area is found, datas stays null and the list is cleared.
				if(areaid==null||areaid.length()==0)
				{
					String myareaid=getCityId();
					if(myareaid!=null&&myareaid.length()!=0)
					{
						areaid=myareaid;
						datas=getPersonOrCarList(person);
					}
				}
				else
					datas=getPersonOrCarList(person);
				return datas;
			}
		};
		// showProDialog blocks until the dialog is shown, so pdialog is already assigned when
		// onPostExecute cancels it.
		showProDialog("请稍后...");
		mytask.execute();
	}
	/**
	 * Builds and shows the dialog on a new thread with its own Looper. The latch makes the caller
	 * wait until show() has returned and pdialog is set. Dismissing the dialog quits that looper,
	 * which ends the thread. The back key can cancel the dialog.
	 */
	public void showProDialog(final String mes) {
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(PersonManage.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置圆形进度条

				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);// 设置进度条是否为不明确
				pdialog.setCancelable(true);// 设置进度条是否可以按退回键取消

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
	// isperson: the tab the list is for, as it was when its load began
	public ArrayList<HashMap<String, Object>> getPersonOrCarList(boolean isperson)
	{
		ArrayList<HashMap<String, Object>> datas=null;
		// With no network this returns null and leaves errorMessage unchanged.
		if (!MyActivity.checkNetworkInfo(this))
			return datas;
		datas=new ArrayList<HashMap<String, Object>>();
		try
		{
			String url;
			if(isperson)
				//获取该地区下所有人员列表
				url = "http://gps.scpta.gov.cn:8085/GpsPhone_GR/GpsPlanAction.aspx?TypeID=2&Act="+areaid;
			else
				//获取该地区下所有车辆列表
				url = "http://gps.scpta.gov.cn:8085/GpsPhone_GR/GpsPlanAction.aspx?TypeID=1&Act="+areaid;

			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String jsonText = EntityUtils.toString(entity);
			// The status code is only printed; the body is parsed whatever the status.
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println(status_code + "  " + jsonText);
			JSONArray jArr = new JSONArray();
			JSONObject jb = new JSONObject(jsonText);
			// An errorCode of 0 with a non-empty result yields the list. An empty result gives
			// null with a no-data message, and a nonzero code gives null with the server's
			// message. Any exception (network, JSON, a missing field) also gives null.
			int error = jb.getInt("errorCode");
			errorMessage=jb.getString("errorMessage");
			if (error == 0)
			{
				jArr = jb.getJSONArray("result");
				if (jArr.length() <= 0) {
					datas=null;
					errorMessage = "没有数据";
				} else
				{
					for (int i = 0; i < jArr.length(); i++)
					{
						JSONObject job = jArr.getJSONObject(i);
						HashMap<String,Object> fileinfo=new HashMap<String, Object>();
						// Every value is stored as a string under the server's field name; the tap
						// handler and the adapter read these keys.
						if(isperson)
						{
							fileinfo.put("CustomerID", job.getString("CustomerID"));
							fileinfo.put("CustomerName", job.getString("CustomerName"));
							fileinfo.put("CustomerPhone", job.getString("CustomerPhone"));
						}
						else
						{
							fileinfo.put("ID", job.getString("ID"));
							fileinfo.put("DeviceId", job.getString("DeviceId"));
							fileinfo.put("CarNumber", job.getString("CarNumber"));
							fileinfo.put("CarModel", job.getString("CarModel"));
							fileinfo.put("UserName", job.getString("UserName"));
							fileinfo.put("Phone", job.getString("Phone"));
						}
						datas.add(fileinfo);
					}
				}
			}
			else
			{
				datas=null;
			}
		}
		catch (Exception e) {
			System.out.println("getpersonmanagelist error happened  ");
			e.printStackTrace();
			datas=null;
			errorMessage = "请求异常";
		}
		return datas;
	}
	/**
	 * Rewrites the area-tree URL with MyToos.tranUrl and posts it. On status 200 with a body other
	 * than "[]", it returns the first node's id and, as a side effect, sets cityname to that
	 * node's text. Any other outcome returns null and sets errorMessage.
	 */
	public String getCityId()
	{
		String cityId=null;
		String url = "http://sh.scpta.gov.cn/KwglApi/kaodianSetting/ListByTree?node=root";
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String jsonText = EntityUtils.toString(entity);
			JSONObject jb;
			if(response.getStatusLine().getStatusCode() == 200)
			{
				if (jsonText.equalsIgnoreCase("[]")) {
					errorMessage = "没有相关数据";
				} else {
					JSONArray jArr = new JSONArray(jsonText);
					jb=jArr.getJSONObject(0);
					cityname=jb.getString("text");
					cityId=jb.getString("id");
				}
			}
			else {
				errorMessage ="获取地区失败！";
			}
		} catch (Exception e) {
			System.out.println("get citylist error happened  ");
			errorMessage ="获取地区失败！";
			e.printStackTrace();
		}
		return cityId;
	}
}
