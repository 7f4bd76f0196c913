/*
 * Lists the people for one site id (kdid, taken from the launching intent) as one of two server
 * lists, chosen by the isanpai flag: source when true, source2 when false. asyncGetPersonList does
 * each fetch. It shows a progress dialog on a helper looper thread, runs getPersonList on a
 * background thread to POST to the server and parse the JSON into maps, and then in onPostExecute
 * stores the result in the field matching isanpai. It then either rebuilds the ListView with
 * setListView or, when isSearch is set, reruns the keyword filter through searchData. The list is
 * fetched again on every onResume, and tapping a row opens EditPerSonSettings with that row's map
 * and the isanpai flag.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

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

public class PersonAnpaiList extends MyActivity{
	private ListView lv;
	private View header;
	private EditText searchkeywords;
	private TextView noanpai;
	private TextView hasanpai;
	/**
	 * Filled from listByArPerson results when isanpai is true; source2 holds the listByPerson
	 * results when it is false, and searchsource holds the filtered subset shown while isSearch is
	 * set.
	 */
	public ArrayList<HashMap<String, Object>> source;	
	public ArrayList<HashMap<String, Object>> source2;
	public ArrayList<HashMap<String, Object>> searchsource;	
	private PersonAnpailistAdapter sa;
	private LinearLayout myview;
	/**
	 * Never reassigned in this class, so setSelectionFromTop always scrolls the rebuilt list to
	 * row 0.
	 */
	private int nowplace=0;
	private ProgressDialog pdialog;
	/**
	 * Written by getPersonList on the background thread and shown as a toast by onPostExecute when
	 * the fetched list is empty.
	 */
	private String errormes="";
	private boolean isanpai=false;
	/**
	 * Base of both list endpoints; getPersonList appends the endpoint name and the kdid query
	 * parameter.
	 */
	private String BaseUrl="http://exam-office.example/KwglApi/kaodiananpai/";
	private String kdid="";
	private boolean isSearch=false;
	
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);       
		setContentView(R.layout.personsettings);
		// Must be read before any fetch, because getPersonList appends it as the Id parameter.
		kdid=this.getIntent().getStringExtra("kdid");
		init();
	}
	public void init()
	{
		myview=(LinearLayout)findViewById(R.id.mylayout);
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		noanpai=(TextView)this.findViewById(R.id.noanpai);
		hasanpai=(TextView)this.findViewById(R.id.hasanpai);
		// Both tab handlers set isanpai, drop any active search, swap the highlight and background
		// between the two tabs, and refetch; they differ only in which tab is marked.
		noanpai.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isanpai=false;
				isSearch=false;
				noanpai.setTextColor(Color.rgb(222, 67, 78));
				hasanpai.setTextColor(Color.WHITE);
				noanpai.setBackgroundResource(R.drawable.friends_title_chat);
				hasanpai.setBackgroundResource(0);
				asyncGetPersonList();
			}
		});
		hasanpai.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isanpai=true;
				isSearch=false;
				hasanpai.setTextColor(Color.rgb(222, 67, 78));
				noanpai.setTextColor(Color.WHITE);
				hasanpai.setBackgroundResource(R.drawable.friends_title_fenzu);
				noanpai.setBackgroundResource(0);
				asyncGetPersonList();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();

			// The first load also happens here, since onResume follows onCreate; it runs again
			// whenever the user returns, for example after editing a person.
			asyncGetPersonList();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void setListView()
	{
		// A fresh ListView replaces the old one on every rebuild, so nothing from the previous
		// adapter or header survives.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		
		myview.addView(lv, params);
		
		
		// Inflating a new header each time also rebinds searchkeywords to the new, empty EditText.
		setListHeader();
		if(isanpai)
		{
			if(source!=null){
				sa = new PersonAnpailistAdapter(getApplicationContext(),source);
				// addHeaderView runs before setAdapter below, as older Android versions require;
				// the search bar is added only when the chosen list is non-null.
				lv.addHeaderView(header);
			}
			else
			{
				sa = null;
			}
			
			
		}
		else
		{
			if(source2!=null)
			{
				sa = new PersonAnpailistAdapter(getApplicationContext(),source2);
				lv.addHeaderView(header);
			}
			else
			{
				sa = null;
			}
		}
		lv.setCacheColorHint(0);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setVerticalScrollBarEnabled(false);
		lv.setAdapter(sa);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Clicks are ignored when checkNetworkInfo returns false, and on the search bar
				// row (id -1).
				if(arg3>=0&&PersonAnpaiList.checkNetworkInfo(PersonAnpaiList.this))
				{
					if(isSearch)
					{
						Intent it=new Intent(PersonAnpaiList.this,EditPerSonSettings.class);
						it.putExtra("isanpai", isanpai);
						// arg3 is the adapter's getItemId, which is the position within the data
						// list, so it indexes the list directly; for example the first person sits
						// at list position 1 under the header but has id 0, giving
						// searchsource.get(0).
						it.putExtra("info", searchsource.get((int)arg3));
						startActivity(it);
					}
					else
					{
						Intent it=new Intent(PersonAnpaiList.this,EditPerSonSettings.class);
						it.putExtra("isanpai", isanpai);
						if(isanpai)
						{
							it.putExtra("info", source.get((int)arg3));
						}
						else
						{
							it.putExtra("info", source2.get((int)arg3));
						}
						startActivity(it);
					}
				}
				
			}		
			
		});
		lv.setSelectionFromTop(nowplace, 0);
	}
	public void setListHeader()
	{
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header = mInflater.inflate(R.layout.searchbarlinear2, null, false);
		searchkeywords=(EditText) header.findViewById(R.id.searchwordsfield);
		Button clearbt=(Button) header.findViewById(R.id.searchbarcleartext);
		Button searchbt=(Button)header.findViewById(R.id.searchbarbt);
		clearbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSearch=false;
				searchkeywords.setText("");		
				try
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Flag 2 is HIDE_NOT_ALWAYS; the try absorbs the exception raised when no view
					// has focus.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),2);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Rebuilding from source or source2 restores the unfiltered list.
				setListView();
			}
		});
		searchbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				try
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),2);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}				
				String keywords=searchkeywords.getText().toString().trim();
				// Text is trimmed first, so input made only of spaces counts as empty and starts
				// no search.
				if(keywords.length()==0)
				{
					Toast.makeText(PersonAnpaiList.this, "请输入关键字", Toast.LENGTH_SHORT).show();
				}
				else
				{
					isSearch=true;
					searchData(keywords);
				}
			}
		});
	}
	// The dialog is shown from its own looper thread
	public void showProDialog(final String mes)
	{
		{
			// Blocks the caller until the dialog is shown, so pdialog is set before onPreExecute
			// returns and onPostExecute can dismiss it.
			final CountDownLatch shown = new CountDownLatch(1);
			Thread t=new Thread(new Runnable()
			{

				@Override
				public void run() {
					// The helper thread needs its own Looper to host the dialog; the dismiss
					// listener quits it so that Looper.loop returns and the thread ends.
					Looper.prepare();
					final Looper looper = Looper.myLooper();
					pdialog = new ProgressDialog(PersonAnpaiList.this);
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
		
	}
	
	public void asyncGetPersonList()
	{
		
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask=new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>()
		{

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				// Nulling pdialog after dismissal keeps a later onPostExecute from touching a
				// dialog that is already closed.
				if(pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// isanpai is read when the task finishes, not when it starts.
				if(isanpai)
				{
					source=result;
				}
				else
				{
					source2=result;
				}
				
				// During a search the fresh list is filtered again with the header's current text,
				// instead of showing every row.
				if(isSearch)
				{
					String keywords=searchkeywords.getText().toString().trim();
					searchData(keywords);
				}
				else
				{
					setListView();
				}
				// On success with rows errormes is not shown; on an empty result it holds either
				// the server's message, the no-data text or the failure text.
				if(result==null || result.size()<=0)
				{
					Toast.makeText(PersonAnpaiList.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				ArrayList<HashMap<String, Object>> data=getPersonList();
				return data;
			}
			
		};
		mytask.execute();
	}
	/**
	 * Runs on the background thread and returns a list even on failure; for isanpai false and kdid
	 * "7" the request path is BaseUrl + "listByPerson?Id=7" before it passes through
	 * MyToos.tranUrl.
	 */
	public ArrayList<HashMap<String, Object>> getPersonList()
	{
		ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String,Object>>();
		String url;
		if(!isanpai)
		{
			url=BaseUrl+"listByPerson?Id="+kdid;
		}
		else
		{
			url=BaseUrl+"listByArPerson?Id="+kdid;
		}
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try{
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String body = EntityUtils.toString(entity);
			int status_code=response.getStatusLine().getStatusCode();
			
			// Only a 200 body is parsed; it must be a JSON object with errorCode, errorMessage and
			// result.
			if(status_code==200)
			{
						JSONArray j = new JSONArray();
							JSONObject jb =  new JSONObject(body);
							int error=jb.getInt("errorCode");
							errormes=jb.getString("errorMessage");
							// A non-zero errorCode returns an empty list, with errormes left as
							// the server's errorMessage.
							if(error==0)
							{
								if(jb.getString("result").equalsIgnoreCase("[]"))
								{
									errormes="没有相关数据";
								}
								else
								{
									JSONArray jArr = jb.getJSONArray("result");
									if(jArr.toString().equalsIgnoreCase("[]"))
									{
										errormes="没有相关数据";
									}
									else
									{
										if ((jArr != null) && (jArr.length() > 0)) {
											for (int i = 0; i < jArr.length(); i++) {
												HashMap<String, Object> exam = new HashMap<String, Object>();
												JSONObject jObj = jArr.getJSONObject(i);
			
												// A missing key throws JSONException, caught below,
												// so rows added before the failing one are still
												// returned along with the failure message.
												exam.put("Id", jObj.getInt("Id"));
												exam.put("name", jObj.getString("name"));
												exam.put("CustomerID", jObj.getString("CustomerID"));
												exam.put("startDate", jObj.getString("startDate"));
												exam.put("endDate", jObj.getString("endDate"));
												exam.put("IsLeader", jObj.getString("IsLeader"));
												exam.put("adduser", jObj.getString("adduser"));
												exam.put("addtime", jObj.getString("addtime"));
												exam.put("kd", jObj.getString("kd"));
												
												newslist.add(exam);
												
											}
										}
									}
								}
							}
		   }
		else
		{
			errormes="获取人员列表失败！";
		}
		}
		catch(Exception e)
		{
			System.out.println("get personlist error happened  ");
			errormes="获取人员列表失败！";
			e.printStackTrace();
		}
		
			
		return newslist;
	}
	/**
	 * Cuts str to strlength characters and appends "..."; for example ("abcdef", 3) gives
	 * "abc...", while strings at or under the limit come back unchanged.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength)
			temp = str.substring(0, strlength) + "...";

		return temp;
	}
	/**
	 * Filters the current list on a background thread by case-sensitive substring match on "name"
	 * and sets the result on the existing ListView, so the search bar header stays in place.
	 */
	public void searchData(final String keyword)
	{
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask=new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>()
		{

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				// searchData shows no dialog of its own; this closes one still left open by a
				// fetch.
				if(pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}				
				searchsource=result;
				if(result==null || result.size()==0)
				{
					// An empty match clears the adapter, and row clicks then index searchsource,
					// so positions always refer to the filtered list.
					sa=null;
				}
				else
				{
					sa = new PersonAnpailistAdapter(getApplicationContext(),searchsource);
				}
				lv.setAdapter(sa);
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				ArrayList<HashMap<String, Object>> datas=new ArrayList<HashMap<String,Object>>();
				if(isanpai)
				{
					for(int i=0;i<source.size();i++)
					{
						String name=source.get(i).get("name").toString();
						if(name.contains(keyword))
						{
							datas.add(source.get(i));
						}
					}
				}
				else
				{
					for(int i=0;i<source2.size();i++)
					{
						String name=source2.get(i).get("name").toString();
						if(name.contains(keyword))
						{
							datas.add(source2.get(i));
						}
					}
				}
				return datas;
			}
			
		};
		mytask.execute();
	}


}
