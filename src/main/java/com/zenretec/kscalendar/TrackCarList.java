/*
 * Shows a list of tracked vehicles fetched from the server, and opens a map route screen for the
 * row the user taps. onCreate builds the screen. asyncGetTrackCarList then shows a spinner dialog
 * and fetches and parses the list off the UI thread through getTrackCarList. When the fetch ends,
 * it either stores the rows in the static source list and rebuilds the ListView, or it toasts the
 * message left in errormes, the state shared by the fetch and its completion step. conuntTime and
 * cutStr are standalone text helpers, and the two local storage methods replace or read rows
 * through DataBase.
 */
package com.zenretec.kscalendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.AppList;
import kszj.kwt.CarMapRoute;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;
import kszj.tools.TrackCarAdapter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车辆跟踪列表界面
 */
public class TrackCarList extends MyActivity
{

	private ListView lv;

	private LinearLayout myview;

	private int pageIndex = 1;

	private int nowplace = 0;

	private ProgressDialog pdialog;

	private TrackCarAdapter ta;
	
	
	/**
	 * Message toasted when a fetch yields no rows; getTrackCarList sets it from the server reply
	 * or from a fixed failure text.
	 */
	private String errormes = "";

	/**
	 * Rows currently listed, each a map with the keys filled in getTrackCarList; being static, it
	 * is shared by every instance and read by both the adapter and the item click handler.
	 */
	public static ArrayList<HashMap<String, Object>> source;

	private boolean isfirst = true;

	@Override
	public void onCreate()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.planlist);
		((TextView) findViewById(R.id.title)).setText("车辆跟踪");
		// init must run before the fetch because setListView adds the list into the layout
		// container found there.
		init();
		asyncGetTrackCarList();
	}

	public void init()
	{
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setListView()
	{
		// A new ListView replaces whatever the container held, so each successful fetch rebuilds
		// the list rather than refreshing an existing adapter.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);

		ta = new TrackCarAdapter(this, source);
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setAdapter(ta);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// With no network the tap does nothing; otherwise five fields of the tapped row
				// become extras, so every row needs those keys or toString throws.
				if (checkNetworkInfo(TrackCarList.this))
				{
					Intent rout = new Intent(TrackCarList.this,
							CarMapRoute.class);
					rout.putExtra("gpsnum", source.get(position).get("deviceid").toString());
					rout.putExtra("planname", source.get(position).get("companyname").toString());
					rout.putExtra("cur_number", source.get(position).get("car_number").toString());
					rout.putExtra("phoneno", source.get(position).get("phone").toString());
					rout.putExtra("planid", source.get(position).get("id").toString());
					startActivity(rout);
				}
			}
		});

		// Scrolls the new list to the row index held in nowplace.
		lv.setSelectionFromTop(nowplace, 0);

	}

	public void showProDialog(final String mes)
	{
		// The latch blocks the caller until the dialog has been created and shown, so pdialog is
		// set before this method returns.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				// The dialog is built on this worker thread, which needs its own Looper; quitting
				// it on dismiss lets Looper.loop return and the thread end.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(TrackCarList.this);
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

	public void asyncGetTrackCarList()
	{
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result)
			{
				// Closing and clearing the dialog lets a later fetch create a fresh one.
				if (pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// getTrackCarList returns an empty list on every failure path, so the toast shows
				// whatever errormes was last set to.
				if (result != null && result.size() > 0)
				{
					TrackCarList.source = result;
					setListView();
				}
				else
				{
					Toast.makeText(TrackCarList.this, errormes,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute()
			{
				showProDialog("正在获取车辆列表请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params)
			{
				ArrayList<HashMap<String, Object>> data = getTrackCarList(pageIndex);
				return data;
			}

		};
		mytask.execute();
	}
	
	
	public ArrayList<HashMap<String, Object>> getTrackCarList(int page)
	{
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		try
		{
			// Session cookies held in KWTApp.cookies are copied into the new client's cookie store
			// so the request carries the logged-in session.
			HttpPost httpPost = new HttpPost(Login.newurl + "trackcars");
			HttpClient httpclient = AppList
					.getNewHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++)
			{
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String responseText = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200)
			{
				System.out.println("车辆跟踪列表re：" + status_code + "  "
						+ responseText);

				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(responseText);
				// errormes takes the server message before the code is checked, so a nonzero
				// errorCode leaves the list empty and that message is toasted.
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0)
				{
					// An empty result array returns early with a no-data message instead of an
					// empty list with the server's text.
					if (jb.getString("result").equalsIgnoreCase("[]"))
					{
						errormes = "没有相关数据";
						return newslist;
					}
					jArr = jb.getJSONArray("result");
					if (jArr.toString().equalsIgnoreCase("[]"))
					{
						errormes = "没有相关数据";
						return newslist;
					}
					if (jArr != null && jArr.length() > 0)
					{
						for (int i = 0; i < jArr.length(); i++)
						{
							// Each array element becomes one map of eight string values; a missing
							// key throws into the catch below, which sets the failure message and
							// returns the rows already added.
							HashMap<String, Object> exam = new HashMap<String, Object>();
							JSONObject jObj = jArr.getJSONObject(i);
							exam.put("id", jObj.getString("id"));
							exam.put("deviceid",
									jObj.getString("deviceid"));
							exam.put("phone", jObj.getString("phone"));
							exam.put("typeid",
									jObj.getString("typeid"));
							exam.put("car_user",
									jObj.getString("car_user"));
							exam.put("car_number",
									jObj.getString("car_number"));
							exam.put("companyname",
									jObj.getString("companyname"));
							exam.put("car_model",
									jObj.getString("car_model"));
							newslist.add(exam);
						}
					}
				}
			}
			else
			{
				errormes = "获取车辆列表失败！";
			}
		}
		catch (Exception e)
		{
			System.out.println("get planlist error happened  ");
			errormes = "获取车辆列表失败！";
			e.printStackTrace();
		}
		return newslist;
	}
	
	// 计算距今时间
	public static String conuntTime(String time)
	{
		// Returns an age label for a time in yyyy-MM-dd HH:mm form by dividing elapsed seconds
		// down through minutes, hours, days, months and years; a time not in the past gives an
		// empty string. Example: 5400 seconds ago gives 90 minutes, which is over 60, so 90 / 60 =
		// 1 and the label is 1小时前.
		String timestr = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Long gettime = null;
		try
		{
			gettime = format.parse(time).getTime() / 1000;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		long costtime = (System.currentTimeMillis() / 1000) - gettime;
		if (costtime > 0)
		{
			costtime = costtime / 60;
			if (costtime > 60)
			{
				costtime = costtime / 60;
				if (costtime > 24)
				{
					costtime = costtime / 24;
					if (costtime > 30)
					{
						// Months are counted here as 31 days, and years as 12 such months.
						costtime = costtime / 31;
						if (costtime > 11)
						{
							timestr = (costtime / 12) + "年前";
						}
						else
						{
							timestr = costtime + "个月前";
						}
					}
					else
					{
						timestr = costtime + "天前";
					}
				}
				else
				{
					timestr = costtime + "小时前";
				}
			}
			else
			{
				timestr = costtime + "分钟前";
			}
		}
		return timestr;
	}

	// 截取字符串
	public static String cutStr(String str, int strlength)
	{
		// Example: cutStr("abcdef", 3) gives abc..., while a string no longer than the limit comes
		// back unchanged.
		String temp = str;
		if (temp.length() > strlength)
		{
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}

	public void UpdateLocalNews(ArrayList<HashMap<String, Object>> data)
	{
		// A null or empty list leaves the stored rows untouched; otherwise every stored row is
		// deleted before the new ones are inserted, so the table then holds just this list.
		if (data != null && data.size() > 0)
		{

			DataBase db = new DataBase(getApplicationContext());
			db.open();
			db.deleteNLAll();
			System.out.println("存储新闻信息");
			for (int i = 0; i < data.size(); i++)
			{
				db.insertNL(data.get(i));
			}
			db.close();
		}
	}

	public ArrayList<HashMap<String, Object>> getLocalNews()
	{
		// Reads back all rows stored by UpdateLocalNews, opening and closing its own DataBase
		// connection.
		DataBase db = new DataBase(getApplicationContext());
		db.open();
		ArrayList<HashMap<String, Object>> data = db.queryNLALLData();
		db.close();
		return data;
	}

}
