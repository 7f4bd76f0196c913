/*
 * Shows push messages in two tabs, received and sent, a page at a time, and opens a tapped message
 * in TuiSongMes. The issend flag picks the active tab, and with it the set of fields in use:
 * source, pageindex and nowplace for received, or source2, pageindex2 and nowplace2 for sent.
 * asyncGeTuiSongPTList runs getTuiSongPTList off the UI thread. It then stores or appends the rows
 * on the UI thread and calls setListView to rebuild the list. A page holds 20 rows, and fetch
 * failures reach the user through the shared errormes text shown in a toast.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TuiSongList extends MyActivity {	
	private LinearLayout myview;
	private ListView lv;
	private TextView sendmsg;
	private TextView receivemsg;
	private View foot;
	private TuiSonglistAdapter sa;	
	/**
	 * Rows of the received tab, one map per message with the keys filled by the fetch methods;
	 * null or empty means nothing to show and makes a tab switch fetch again.
	 */
	public ArrayList<HashMap<String, Object>> source;	
	/**
	 * Rows of the sent tab, kept apart so that switching tabs can show them again without a new
	 * request.
	 */
	public ArrayList<HashMap<String, Object>> source2;	
	/**
	 * First visible row saved before another page of the received tab is loaded; setListView
	 * scrolls back to it so the list does not jump to the top.
	 */
	private int nowplace=0;
	private int nowplace2=0;
	private ProgressDialog pdialog;
	/**
	 * Written by the fetch methods on the background thread and shown in a toast by onPostExecute
	 * when no rows come back.
	 */
	private String errormes="";
	/**
	 * True while the sent tab is selected; every fetch, page counter and list choice follows it,
	 * so it must be set before asyncGeTuiSongPTList is called.
	 */
	private boolean issend=false;
	private String BaseUrl="http://push.example/SysSet/PhoneFun.aspx?";
	/**
	 * Page number requested for the received tab, counted from 1; a fresh load resets it and the
	 * footer raises it.
	 */
	private int pageindex=1;
	private int pageindex2=1;

	@Override
	public void onCreate() {
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tuisonghistory);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		}
	
	/**
	 * 执行初始化
	 */
	public void init(){		
		myview=(LinearLayout)findViewById(R.id.mylayout);
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//退出
				TuiSongList.this.finish();
			}});
		Button refreshbt=(Button)findViewById(R.id.refreshbt);
		refreshbt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Reloads page 1 of whichever tab is active.
				asyncGeTuiSongPTList(false);
			}});
		sendmsg=(TextView)findViewById(R.id.sendmsg);
		receivemsg=(TextView)findViewById(R.id.receivemsg);
		receivemsg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Switching to the received tab reuses rows already loaded and fetches page 1
				// otherwise; the selected tab is made unclickable, so tapping it again does
				// nothing.
				issend=false;
				receivemsg.setClickable(false);
				sendmsg.setClickable(true);
				receivemsg.setTextColor(Color.rgb(222, 67, 78));
				sendmsg.setTextColor(Color.WHITE);
				receivemsg.setBackgroundResource(R.drawable.friends_title_chat);
				sendmsg.setBackgroundResource(0);
				if(source!=null&&source.size()>0){
					setListView();
				}else{
					asyncGeTuiSongPTList(false);
				}
			}});
		sendmsg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				issend=true;
				receivemsg.setClickable(true);
				sendmsg.setClickable(false);
				sendmsg.setTextColor(Color.rgb(222, 67, 78));
				receivemsg.setTextColor(Color.WHITE);
				receivemsg.setBackgroundResource(0);
				sendmsg.setBackgroundResource(R.drawable.friends_title_fenzu);
				if(source2!=null&&source2.size()>0){
					setListView();
				}else{
					asyncGeTuiSongPTList(false);
				}
			}});
		// The received tab starts out selected, matching issend being false.
		receivemsg.setClickable(false);
		sendmsg.setClickable(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Runs on every return to the screen, including coming back from TuiSongMes, so the
			// active tab is reloaded from page 1 each time.
			asyncGeTuiSongPTList(false);	
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}
	
	/**
	 * 为组件提供触发事件的函数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bll_return;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			bll_return=true;
		}else {
			bll_return= super.onKeyDown(keyCode, event);
		}
		return bll_return;
	}
	
	/**
	 * 装入列表
	 */
	public void setListView(){		
		// With no rows for the active tab, the current list is only emptied; this relies on lv
		// already existing, which holds once a load has succeeded.
		if(issend){
			if( source2==null||source2.size()==0){
			lv.setAdapter(null);
			return;
			}				
		}else{
			if(source==null||source.size()==0){
		    	lv.setAdapter(null);
		    	return;
				}		
		}
    	if(foot!=null)lv.removeHeaderView(foot);
    	// A new ListView replaces the old one in myview on every call, so no footer or adapter is
    	// carried over from the other tab.
    	lv=new ListView(this);
    	myview.removeAllViews();    	
		LayoutParams params=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		myview.addView(lv, params);  
		LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foot=inflater.inflate(R.layout.listview_footer, null, false);  
	    foot.setOnClickListener(new OnClickListener(){            
	          @Override  
	          public void onClick(View v) {  
	        	  // A footer tap saves the scroll position, moves the active tab to its next page
	        	  // and fetches in append mode; asyncGeTuiSongPTList takes the page back if that
	        	  // page comes back empty.
	        	  if(issend){
	        		  pageindex2=pageindex2+1; 
	        		  nowplace2=lv.getFirstVisiblePosition(); 
	        	  }else{
	        		  pageindex=pageindex+1; 
	        		  nowplace=lv.getFirstVisiblePosition();
	        	  }
	        	  asyncGeTuiSongPTList(true); 
	          }  
	     });  
		if(issend){
			if(source2!=null){			
				// The footer is added only when the tab holds 20 or more rows, the page size. For
				// example, 20 rows after page 1 or 40 after page 2 show it, while 15 rows mean the
				// last page was short and no more is offered.
				if(source2.size()>19){
					lv.addFooterView(foot);				
				}
				sa=new TuiSonglistAdapter(
						getApplicationContext(),source2,true);				
			}else{
				sa=null;
			}
		}else{
			if(source!=null){			
				sa=new TuiSonglistAdapter(
						getApplicationContext(),source,false);
				if(source.size()>19){
					lv.addFooterView(foot);				
				}
			}else{
				sa=null;
			}			
		}			
        lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));//设置分割线
		lv.setDividerHeight(1);//设置分割线高度
        lv.setAdapter(sa);
		lv.setOnItemClickListener(new OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			    
				// The detail screen opens only when MyActivity.checkNetworkInfo passes. The row
				// id, cast to int, picks the map sent as the "info" extra, and TuiSongMes reads it
				// back as a HashMap.
				if(MyActivity.checkNetworkInfo(TuiSongList.this)){
					//查看详细				
					Intent it = new Intent(
							TuiSongList.this,TuiSongMes.class);	
					if(issend)
					it.putExtra("info", source2.get((int)arg3));	
					else
					it.putExtra("info", source.get((int)arg3));
					startActivity(it);					
								
				}
			}			
		});	
		if(issend){			
			// Scrolls the new list to the row saved by the last footer tap, or to the top if there
			// has been no tap.
			lv.setSelectionFromTop(nowplace2,0);
		}else{			
			lv.setSelectionFromTop(nowplace,0);
		}		
	}
	
	/**
	 * 进行等待提示
	 */
	public void showProDialog(final String mes){
				// runOnUiThread runs the Runnable at once when it is already on the UI thread, as
				// it is from onPreExecute, so pdialog is set before onPostExecute checks it; the
				// dialog is cancelable, so it can be dismissed while the request carries on.
				runOnUiThread(
	      	       new Runnable(){  
		          public void run() {  		        	  
		        	pdialog = new ProgressDialog(TuiSongList.this);
		        	pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        	pdialog.setTitle("");
		        	pdialog.setMessage(mes);
		        	pdialog.setIndeterminate(false);  
		        	pdialog.setCancelable(true);
		        	pdialog.show(); 
		        	
		        	
		          }  
		    } );  
	}
	
	/**
	 *异步获取推送数据信息 
	 */
	public void asyncGeTuiSongList(){
		// Fetches with getTuiSongList on a background thread, stores the result without paging,
		// redraws with setListView and shows errormes when nothing came back.
		AsyncTask<Void ,Void, ArrayList<HashMap<String, Object>>>mytask=
			new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>(){
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {				
				//让提示框消失
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				}					
				//不同的是发送和接受
				if(issend){					
					source=result;
				}else{					
					source2=result;
				}
				/*显示列表信息*/					
				try {
					setListView();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				if(result==null||result.size()<=0){				
					Toast.makeText(TuiSongList.this, errormes,                        
				               Toast.LENGTH_SHORT).show();
				}					
				super.onPostExecute(result);
			}		
			protected void onPreExecute() {
				String m="正在获取推送信息请稍后...";
				showProDialog(m);
				super.onPreExecute();
			}
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				//获取推送信息
				ArrayList<HashMap<String, Object>> data=getTuiSongList();
				return data;
			}			
	    };	
	    mytask.execute();
	}
	
	/**
	 * 从服务器上获取推送数据
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getTuiSongList(){
		// Builds the request from the active tab's page and the user id, with sender 1 for the
		// received tab and 0 for sent. Returns an empty list when result is the text "[]", null
		// for a non-200 status or a nonzero errorCode, and the rows parsed so far when an
		// exception occurs.
		ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String, Object>>();
		String url;
		if(!issend){
			url=BaseUrl+"TypeID=1&PageID="+pageindex+"&DataNum=20&CustomerID="+MyToos.getUserId(this)+"&sender=1";
		}else{
			url=BaseUrl+"TypeID=1&PageID="+pageindex2+"&DataNum=20&CustomerID="+MyToos.getUserId(this)+"&sender=0";
		}		
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try{				
			HttpPost httpPost=new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();	
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str=EntityUtils.toString(entity);	
			//status_code == 200表示网络请求成功
			int status_code = response.getStatusLine().getStatusCode();
			if(status_code == 200){								
				JSONArray jArr=new JSONArray();
				JSONObject jb=new JSONObject(str);
				int error=jb.getInt("errorCode");
				errormes=jb.getString("errorMessage");
				if(error==0){
				if(jb.getString("result").equalsIgnoreCase("[]")){
					errormes="没有相关数据";
					return newslist;
				}
				jArr=jb.getJSONArray("result");				
					if(jArr.toString().equalsIgnoreCase("[]")){
						errormes="没有相关数据";
						return null;
					}else{
						if(jArr!=null&&jArr.length()>0){
						for(int i=0;i<jArr.length();i++){
							HashMap<String, Object>exam=new HashMap<String, Object>();
							JSONObject jObj=jArr.getJSONObject(i);
								exam.put("fUser", jObj.getString("fUser"));   
								exam.put("tUser", jObj.getString("tUser"));  
								exam.put("sysFlag", jObj.getString("sysFlag"));
								exam.put("msg", jObj.getString("msg")); 
								exam.put("SendDate", jObj.getString("SendDate")); 							
							exam.put("PageNum", jObj.getString("PageNum"));
							newslist.add(exam);								
						}
						}
					}
				}else{
					return null;
				}
			}else{
				errormes="获取推送列表失败！";
				return null;
			}
		}catch(Exception e){
			System.out.println("get tuisonglist error happened  ");
			errormes="获取推送列表失败！";
			e.printStackTrace();
		}
		return newslist;
	}
	
	/**
	 * 从服务器上获取推送数据
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getTuiSongPTList(){
		// reqType is 2 for the received tab and 1 for sent; page is that tab's page index, and
		// limit 20 matches the footer's threshold in setListView.
		ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String, Object>>();
		String url;			
		int reqtype=1;
		if(!issend){
			reqtype=2;
		}else{
			reqtype=1;
		}
		int curpage=0;
		if(issend){
			curpage=pageindex2;
		}else{
			curpage=pageindex;
		}
		url="http://push.example/SysSetApis/PushMng/_PushList?_dc=1397032403356&reqType="+reqtype+"&" +
				"page="+curpage+"&limit="+20+"&areaId="+"&unit=&content=" +
				"&sender=&sta=0&startTime=&endTime=";
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try{				
			HttpPost httpPost=new HttpPost(url);
	        SSLSocketFactory trustSocketFactory = SSLSocketFactory.getSocketFactory();
		    trustSocketFactory.setHostnameVerifier(new BrowserCompatHostnameVerifier());  
	        
			DefaultHttpClient httpclient = new DefaultHttpClient();	
			//复用cookie
			for(int i=0;i<KWTApp.cookies.size();i++){				
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str=EntityUtils.toString(entity);
			//status_code == 200表示网络请求成功
			int status_code = response.getStatusLine().getStatusCode();
			if(status_code == 200){								
				JSONArray jArr=new JSONArray();
				JSONObject jb=new JSONObject(str);
				int error=jb.getInt("errorCode");
				errormes=jb.getString("errorMessage");
				if(error==0){
				// Result text of "[]" gives an empty list, and an array that prints as "[]" gives
				// null. Both carry the no-data message, and the caller treats both as no rows.
				if(jb.getString("result").equalsIgnoreCase("[]")){
					errormes="没有相关数据";
					return newslist;
				}
				jArr=jb.getJSONArray("result");				
					if(jArr.toString().equalsIgnoreCase("[]")){
						errormes="没有相关数据";
						return null;
					}else{
						if(jArr!=null&&jArr.length()>0){
						for(int i=0;i<jArr.length();i++){
							HashMap<String, Object>exam=new HashMap<String, Object>();
							JSONObject jObj=jArr.getJSONObject(i);
							// Id is kept as an int, and TuiSongMes later sends it with a reply;
							// Message may end in the flag digit that TuiSongMes reads.
							exam.put("Id", jObj.getInt("Id"));
							exam.put("Message", jObj.getString("Message"));			
							exam.put("CreateOn", jObj.getString("CreateOn"));
							exam.put("receiveUser", jObj.getString("receiveUser"));
							exam.put("sendUser", jObj.getString("sendUser"));
							exam.put("sta", jObj.getString("sta"));
							newslist.add(exam);								
						}				
						}
					}
				}else{
					return null;
				}
			}else{
				errormes="获取推送列表失败！";
				return null;
			}
		}catch(Exception e){
			System.out.println("get tuisonglist error happened  ");
			errormes="获取推送列表失败！";
			e.printStackTrace();
		}
		return newslist;
	}
	
	/**
	 * 切割字符串
	 * @param str
	 * @return
	 */
	public static String cutStr(String str,int strlength){
		// Shortens text longer than strlength and adds "...", so cutStr("abcdef", 4) gives
		// "abcd..."; text no longer than strlength comes back unchanged.
		String temp=str;
		if(temp.length()>strlength)temp=str.substring(0,strlength)+"...";
		return temp;
	}
	
	
	/**
	 *异步获取推送数据信息 
	 */
	public void asyncGeTuiSongPTList(final boolean ismore){
		// A fresh load (ismore false) restarts the active tab at page 1, while a "more" load uses
		// the page the footer tap has already raised.
		if(!ismore){
			if(issend){
				pageindex2=1;
			}else{
				pageindex=1;
			}
		}
		AsyncTask<Void ,Void, ArrayList<HashMap<String, Object>>>mytask=
			new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>(){
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {				
				//让提示框消失
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				}				
				
				// Append mode adds the new rows to the existing list and rebuilds it. An empty
				// page undoes the footer's increase: if page 3 is empty, the counter goes back to
				// 2, so the next tap asks for page 3 again.
				if(ismore){
					if(result!=null&&result.size()>0){						
						if(issend){							
							source2.addAll(result);
						}else{							
							source.addAll(result);
						}
						try {
							setListView();
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}else{
						Toast.makeText(TuiSongList.this, errormes,                        
					               Toast.LENGTH_SHORT).show();
						if(issend){
							pageindex2=pageindex2-1;
						}else{
							pageindex=pageindex-1;
						}
					}
				}else{
					//不同的是发送和接受
					if(result!=null&&result.size()>0){				
						if(issend){					
							source2=result;
						}else{					
							source=result;
						}
						try {
							setListView();
						} catch (Exception e) {
							e.printStackTrace();
						} 							
					}else{					
						if(issend){					
							source2=null;
						}else{					
							source=null;
						}
						if(lv!=null)
						lv.setAdapter(null);
						Toast.makeText(TuiSongList.this, errormes,                        
				               Toast.LENGTH_SHORT).show();
					}		
				}				
				super.onPostExecute(result);
			}			
			protected void onPreExecute() {
				String m="正在获取推送信息请稍后...";
				showProDialog(m);
				super.onPreExecute();
			}
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				//获取推送信息
				ArrayList<HashMap<String, Object>> data=getTuiSongPTList();
				return data;
			}			
	    };	
	    mytask.execute();
	}
}
