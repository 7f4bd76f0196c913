/*
 * Shows the paper-count report as a list, filtered by up to six values (exam, subject, area, query
 * item, paper count, keyword). On creation and after each confirmed filter choice, asyncGetQDlist
 * shows a spinner, runs getQingDianList off the UI thread, then hands the rows to setListView, or
 * shows a toast with errormes when no rows come back. The filter fields and errormes are shared
 * state: the filter fields are written on the UI thread before a fetch starts, and errormes is
 * written by the background fetch and read in onPostExecute afterwards.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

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

public class QingDian extends MyActivity{
	private ProgressDialog pdialog;
	private ListView lv;
	private QingDianAdapter sa;
	private LinearLayout myview;
	/**
	 * Rows from the last fetch, or null when that fetch failed or returned nothing; setListView
	 * only builds an adapter when this is non-empty.
	 */
	private ArrayList<HashMap<String, Object>> source;
	/**
	 * Message for the toast after an empty or failed fetch; getQingDianList overwrites it on every
	 * fetch that reaches the server or throws.
	 */
	private String errormes="";
    /**
     * Filter values sent as the query parameters of the report request; each starts empty, so the
     * first fetch asks with no filters.
     */
    private String ksmc="",kmmc="",kqmc="",Kvalue="",sjfs="",kname="",
   		 ksmcid="",kmmcid="",kqmcid="",Kvalueid="",sjfsid="";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection screen returns RESULT_CANCELED, which skips this block and keeps
		// the current filters and list.
		if(resultCode==RESULT_OK){
			if(data!=null){
				Bundle b=data.getExtras(); 
				if(b!=null){
				   ksmc=b.getString("ksmc");
				   kmmc=b.getString("kmmc");
				   kqmc=b.getString("kqmc");
				   Kvalue=b.getString("Kvalue");
				   sjfs=b.getString("sjfs");
				   kname=b.getString("kname");
				   // Missing keys make getString return null; they are reset to empty so the
				   // request URL carries empty parameters, not the text null.
				   if(ksmc==null){
					   ksmc="";
				   }
				   if(kmmc==null){
					  kmmc=""; 
				   }
				   if(kqmc==null){
					   kqmc="";
				   }
				   if(Kvalue==null){
					   Kvalue="";
				   }
				   if(sjfs==null){
					  sjfs="";
				   }
				   if(kname==null){
					   kname="";
				   }
				   // Each confirmed selection replaces all six filters at once and refetches.
				   asyncGetQDlist();
				}
			}
		}	
	}
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qingdianlist);
		init();
	}
    public void init(){
    	myview=(LinearLayout) findViewById(R.id.mylayout);
    	Button back=(Button) findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QingDian.this.finish();
			}
		});
    	Button choseitem=(Button) findViewById(R.id.chosecondition);
    	choseitem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it=new Intent(QingDian.this, QingDianSelection.class);
				// Request code 0 is not checked in onActivityResult; any OK result with extras is
				// treated as a filter selection.
				startActivityForResult(it, 0);
			}
		});
    	// A caller can preset exam, subject, area and query item through intent extras when it
    	// also sets iskdfun to true.
    	boolean iskdfun=getIntent().getBooleanExtra("iskdfun",false);
    	if(iskdfun){
    		ksmc=getIntent().getStringExtra("ksmc");
		    kmmc=getIntent().getStringExtra("kmmc");
		    kqmc=getIntent().getStringExtra("kqmc");
		    Kvalue=getIntent().getStringExtra("Kvalue");
    	}
    	// The first fetch runs on every init, using either the preset values or empty filters.
    	asyncGetQDlist();
    }
    public void setListView(){
    	try{
    		 // Closes a spinner that may still be open, since this can run before onPostExecute
    		 // has dismissed it.
    		 if(pdialog!=null){
   			  pdialog.cancel();
   			  pdialog.dismiss();
   			  pdialog=null;
   		   }
    	   // A fresh ListView replaces the old one on each call, so no adapter or scroll state
    	   // carries over between fetches.
    	   lv=new ListView(this);
     	   myview.removeAllViews();
     	   ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	   myview.addView(lv, params);
    	   // With no rows the adapter stays null, leaving an empty list; QingDianAdapter is only
    	   // built for a non-empty list.
    	   if(source!=null&&source.size()!=0){
    		   sa=new QingDianAdapter(getApplicationContext(), source);
    	   }else {
    		   sa=null;
		   }
    	   lv.setCacheColorHint(0);
    	   lv.setVerticalScrollBarEnabled(false);
    	   lv.setDivider(getResources().getDrawable(R.drawable.line2));
		   lv.setDividerHeight(1);
		   lv.setAdapter(sa);
		   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				  
			}
		});
    	}catch(Exception e){
    		e.printStackTrace();
    	 }
    }
    /**
     * Builds and shows the spinner on a new thread with its own Looper; the dialog is stored in
     * pdialog, which onPostExecute and setListView cancel and then set to null.
     */
    public void showProDialog(final String mes){
    	Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A ProgressDialog needs a Looper on the thread that creates it; this thread has
				// none until prepare is called.
				Looper.prepare();
    	    	pdialog=new ProgressDialog(QingDian.this);
    	    	pdialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);	
       	        pdialog.setTitle("");
       	        pdialog.setMessage(mes);
       	        pdialog.setIndeterminate(false);
       	        pdialog.setCancelable(true);
       	        pdialog.show();
                // Keeps this thread handling the dialog's messages while the fetch runs.
                Looper.loop();
			}
		});
    	t.start();
    }
    public void asyncGetQDlist(){
    	AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> mytask=new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if(pdialog!=null){
     			  pdialog.cancel();
     			  pdialog.dismiss();
     			  pdialog=null;
     		   }
			  // Both branches rebuild the list, so an empty result clears rows left from an
			  // earlier fetch.
			  if(result!=null&&result.size()>0){
				source=result;
				setListView();
			  }else{
				source=null;
				setListView();
				Toast.makeText(QingDian.this, errormes,Toast.LENGTH_SHORT).show();
			   }
			}

			@Override
			protected void onPreExecute() {
				showProDialog("请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				return getQingDianList();
			}
		};
		mytask.execute();	
    }
    /**
     * Runs on the AsyncTask worker thread; returns the parsed rows, or null whenever the status,
     * errorCode, parsing or an empty result rules them out, and sets errormes to explain why.
     */
    public ArrayList<HashMap<String, Object>> getQingDianList(){
  	   ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String,Object>>();
       String url="http://exam-service.example/KwglApis/ddgl/ReportTotal?ksmc="+ksmc
    		            +"&kmmc="+kmmc
    		            +"&kqmc="+kqmc
    		            +"&Kvalue="+Kvalue
    		            +"&sjfs="+sjfs
    		            +"&Kname="+kname;
       url=MyToos.tranUrl(QingDian.this, url);
       System.out.println(url);
   	   try{
  		  HttpPost httpPost=new HttpPost(url);
          DefaultHttpClient httpclient=new DefaultHttpClient();
          HttpResponse response=httpclient.execute(httpPost);
          HttpEntity entity=response.getEntity();
          String str=EntityUtils.toString(entity);
          int status_code=response.getStatusLine().getStatusCode();
          // Only HTTP 200 bodies are parsed; any other status gives null and the fixed failure
          // message.
          if(status_code==200){
        	  JSONArray jsonArray=new JSONArray();
        	  JSONObject jb=new JSONObject(str);
        	  int error=jb.getInt("errorCode");
        	  // The server's message is kept in errormes, so a nonzero errorCode is reported to
        	  // the user in the server's own words.
        	  errormes=jb.getString("errorMessage");
        	  if(error==0){
        		  // Empty results are checked twice, first as the raw result string and again as
        		  // the parsed array, and either case gives null with the no-data message.
        		  if(jb.getString("result").equalsIgnoreCase("[]")){
        			  errormes="没有相关数据";
        			  newslist=null;
        		  }else{
        			  JSONArray jArr=jb.getJSONArray("result");
        			  if(jArr.toString().equalsIgnoreCase("[]")){
        				  errormes="没有相关数据";
            			  newslist=null;
        			  }else{
        				  if(jArr!=null&&jArr.length()>0){
        					  // Each element becomes one row map; for example {ksmc:"A",
        					  // kmmc:"Math", t:"30", jjc:"28", ...} keeps just those four keys,
        					  // all as strings.
        					  for(int i=0;i<jArr.length();i++){
        			  			   HashMap<String, Object> exam=new HashMap<String, Object>();
        					       JSONObject jObj=jArr.getJSONObject(i);
        					       exam.put("ksmc", jObj.getString("ksmc"));
        				   	       exam.put("t", jObj.getString("t"));
        				   	       exam.put("jjc", jObj.getString("jjc"));
        				   	       exam.put("kmmc", jObj.getString("kmmc"));
        				   	       newslist.add(exam);
        			  		    }
        				  }
        			  }
        		  }
        	  }else{
        		  newslist=null;
        	  }         
          }else{
        	  errormes="获取试卷清点信息失败！";
         	  newslist=null;
          }
       }catch(Exception e){
    	     System.out.println("get qingdianlist error happened  ");
    	     errormes="获取试卷清点信息失败！";
    		 e.printStackTrace();
    		 newslist=null;
    	}
        return newslist;
  } 
}
