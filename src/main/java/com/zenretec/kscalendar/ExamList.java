/*
 * Shows a paged list of exams fetched as JSON from a server and opens a plan screen for a tapped
 * entry. onCreate builds the screen and posts message 0 to a Handler, which runs asyncGetExamList.
 * Its background step calls getExamList for the current pageIndex, and a non-empty result replaces
 * the static source list before setListView rebuilds the ListView. Tapping the footer raises
 * pageIndex, and asyncgetMorDAta appends that page to source. Both tasks show a spinner through
 * showProDialog, close it through the shared pdialog field, and read failures from the errormes
 * field that getExamList fills.
 */
package com.zenretec.kscalendar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExamList extends MyActivity{
	private LinearLayout myview;
	/**
	 * First visible row, recorded before more rows load so the list can be scrolled back to it
	 * after the adapter refreshes.
	 */
	private int nowplace=0;
	 
	 /**
	  * Assigned on the dialog thread in showProDialog, and set back to null by whichever
	  * post-execute step closes it.
	  */
	 private ProgressDialog pdialog;//进度条
	 private View foot;//listview底部
	 private ListView lv;
 	 private SimpleAdapter sa;
 	 private Handler myhandler;
 	 /**
 	  * Sent as the page query parameter; starts at 1 and only grows, by one per footer tap.
 	  */
 	 private int pageIndex=1;
	 /**
	  * Written by getExamList on the background thread and shown as a toast when the first load
	  * comes back empty.
	  */
	 private String errormes="";
	 private boolean isfirst=true;
 	 /**
 	  * Static, so the rows outlive this activity instance; the adapter reads this list directly,
 	  * so additions only show after notifyDataSetChanged.
 	  */
 	 public static ArrayList<HashMap<String,Object>> source;
	@Override
	public void onCreate() {
		// remove title   
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // The layout must be set before init looks up its views by id.
        setContentView(R.layout.planlist);
       
        TextView title=(TextView)findViewById(R.id.title);
         title.setText("考试列表");
        // init creates myhandler, so it must run before the message below is sent.
        init();     
       // what 0 is the only case the handler acts on; it starts the first load with the spinner
       // shown.
       Message my=new Message();
       my.what=0;
       myhandler.sendMessage(my);
	}
    public void init(){
	    myview=(LinearLayout) findViewById(R.id.mylayout);
	    
	    Button back=(Button)findViewById(R.id.back);
	    back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			   //返回上一页
			   ExamList.this.finish();
			}
	    });
	    // Created on the UI thread, so the AsyncTask is started from that thread and its pre and
	    // post steps run there.
	    myhandler=new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
					case 0:
					     asyncGetExamList(true);
					   break;
				}
			}
		};   
   }
    
    
    
	
	protected void onResume(){
		super.onResume();
		
	}
	@Override     
    public boolean onKeyDown(int keyCode, KeyEvent event){ 
	      // The back key closes the screen and consumes the event; every other key goes to the
	      // parent handling.
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	  finish();
	    	 return true; 
	      }else 
	         
	         return super.onKeyDown(keyCode, event); 
	     } 
	
	/**
	 * Rebuilds the list from scratch on each call: clears myview, adds a new ListView, attaches a
	 * footer that loads the next page, and binds source so that title, createuser and createon
	 * fill three text views per row.
	 */
	public void setListView(){
 		   lv=new ListView(this);
 		   myview.removeAllViews();
 		   //lv新添加
 		  ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                   ViewGroup.LayoutParams.FILL_PARENT, //width
                   ViewGroup.LayoutParams.FILL_PARENT //height
                   );
 	      myview.addView(lv,params);
 		    
           // 先将listview_footer布局转成View对象
      	   LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	   // The footer is added before setAdapter below, an order that older Android versions
      	   // require for footer views.
      	   foot = inflater.inflate(R.layout.listview_footer, null,false);
      
      	   foot.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
					//获取ListView中的最小位置
						nowplace=lv.getFirstVisiblePosition();
					//获取更多数据
						pageIndex++;
				    	asyncgetMorDAta();
					
					}
       		      	   });
           // 将底部View对象添加到ListView中
           lv.addFooterView(foot);
 		   // 生成适配器，数组===》ListView
     	   sa=new SimpleAdapter(
     			   this,
     			   source,//数据来源   
     			   R.layout.childapp10,//ListItem的XML实现
     			   //数据项的键与子视图对应        
     			   new String[] {"title","createuser","createon"},  
     			   //TextView ID
     			   new int[] {R.id.childname3,R.id.childname,R.id.childname2}
     		);
     	   // A transparent cache color hint stops a solid background from showing while the list
     	   // scrolls.
     	   lv.setCacheColorHint(0);
     	   //隐藏垂直滚动条 
       		lv.setVerticalScrollBarEnabled(false);   
     	   //添加并且显示  
     	   lv.setAdapter(sa);
     	   lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				   // Opens the plan screen only when a network is available. For an exam with id
				   // 42 the extras are its title, "42" and the param string id=42&aid=0.
				   if(MyActivity.checkNetworkInfo(ExamList.this)){
						Intent it=new Intent(ExamList.this,PlanList.class);
				    	it.putExtra("planName", source.get(arg2).get("title").toString());   
				    	it.putExtra("examid",source.get(arg2).get("id").toString());   
				    	it.putExtra("param", "id="+source.get(arg2).get("id").toString()+"&aid=0");  
				    	startActivity(it);
						}
			        
			}
   	   });
      // Restores the recorded row; on the first build nowplace is 0, so the list starts at the
      // top.
      lv.setSelectionFromTop(nowplace, 0);
	}
	
	
	
	/** 
	 * 获取更多数据 
	 */  
   public void asyncgetMorDAta(){
		// Loads the page in pageIndex off the UI thread and appends it to source. A null or empty
		// result is taken as the end of the data, and the footer is removed so no further page can
		// be requested.
		AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>(){
			@Override
			protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
				 // The spinner is closed only if its thread has already assigned pdialog.
				 if(pdialog!=null){
					    pdialog.cancel();
					    pdialog.dismiss();
					    pdialog=null;
				 }  
			   if(result!=null && result.size()>0){
					//添加数据到source
					source.addAll(result);
					//刷新
					sa.notifyDataSetChanged();
					 //恢复列表位置
					   lv.setSelectionFromTop(nowplace, 0);
			   } else{
				     //提示没有更多数据
				     Toast.makeText(ExamList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();  
				     //移除底部
				     lv.removeFooterView(foot); 
				}
				
			}  
			protected void onPreExecute() {
				showProDialog("正在获取计划列表请稍后...");
			}
			// getExamList returns a list in every path, empty on any failure.
			protected ArrayList<HashMap<String,Object>> doInBackground(Void... params) {
				ArrayList<HashMap<String,Object>> data=getExamList(pageIndex);
				return data;
			}
        
    };  
               mytask.execute(); 
    }  
    
    
   
    /**
     * The dialog is built on a new thread that prepares its own Looper. loop() keeps that thread
     * alive to run the dialog's messages until the dialog is dismissed, and pdialog is assigned
     * from that thread, not from the caller.
     */
    public void showProDialog(String mes){
  	   final String message=mes;
  	   final Thread t=new Thread(new Runnable(){
				public void run() {
				    Looper.prepare(); 
				    final Looper looper=Looper.myLooper();
					pdialog=new ProgressDialog(ExamList.this);
					pdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							looper.quit();
						}
					});
			   		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
			   		pdialog.setTitle("");  
			   		pdialog.setMessage(message);  
			   		pdialog.setIndeterminate(false);  
			   		pdialog.setCancelable(true);  
			   		pdialog.show();   
			   		Looper.loop();  
				}
	  	          });
  	   // Returns at once, so pdialog may still be null when the caller continues; every closer
  	   // checks it for null.
  	   t.start();
	   }


    
    
    /**
     * Loads the page in pageIndex and, if it has rows, makes it the whole of source and rebuilds
     * the list. isShow decides whether a spinner is shown and closed and whether an empty result
     * raises a toast with errormes.
     */
    public void asyncGetExamList(final boolean isShow){
    	AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>(){
				protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
				    if(result!=null && result.size()>0){
			               // Assignment rather than appending drops rows from earlier pages.
			               source=result;
					      setListView();
					      // The inner if forms the whole body of if(isShow), so the dialog is
					      // closed only when one was requested.
					      if(isShow)
					        if(pdialog!=null){
							 pdialog.cancel();
							 pdialog.dismiss();
							 pdialog=null;
					     }
					
				      }else{
				    	  // With isShow false an empty result leaves the screen unchanged and
				    	  // shows nothing.
				    	  if(isShow){
				    		    //关闭进度框
				    		     if(pdialog!=null){
						    	      pdialog.cancel();
						    	      pdialog.dismiss();
						    	      pdialog=null;
				    		     } 
				    		   //提示错误信息
							     Toast.makeText(ExamList.this, errormes, Toast.LENGTH_SHORT).show();  
				             }
				        }
					}  
				protected void onPreExecute() {
					if(isShow)
					showProDialog("正在获取计划列表请稍后...");
				}
				protected ArrayList<HashMap<String,Object>> doInBackground(Void... params) {
				   ArrayList<HashMap<String,Object>> data=getExamList(pageIndex);
			     	return data;
				}
        
    };  
               mytask.execute(); 
    }
    
    

    /**
     * Posts to Login.newurl plus examplans?page=N with the app's stored cookies and parses a body
     * holding errorCode, errorMessage and a result array into maps keyed id, title, createon and
     * createuser. It returns a list in every path, empty when anything fails, with the reason left
     * in errormes.
     */
    public ArrayList<HashMap<String,Object>> getExamList(int page){
         System.out.println("新闻列表url："+Login.newurl+"examplans?page="+page);
         ArrayList<HashMap<String,Object>> newslist=new ArrayList<HashMap<String,Object>>();
         try{
    		HttpPost httpPost = new HttpPost(Login.newurl+"examplans?page="+page);		
   			  HttpClient httpclient =AppList.getNewHttpClient();
   			//添加cookie
 			  for(int i=0;i<KWTApp.cookies.size();i++)
 				  ((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i)); 
   			  HttpResponse response = httpclient.execute(httpPost);
				//获取请求返回参数
				HttpEntity entity = response.getEntity();
  			    // The body is read before the status check, so it is consumed on non-200 replies
  			    // too.
  			    String re=EntityUtils.toString(entity);
  			    int code=response.getStatusLine().getStatusCode();
  			    
  			    if(code==200){
	 				 System.out.println("路线列表re："+code+"  "+re);
				     JSONObject jb=null;
				     JSONArray ar=new JSONArray();
				     jb = new JSONObject(re);
				     int error= jb.getInt("errorCode");
				     // errormes takes the server's message before errorCode is checked, so a
				     // nonzero code leaves that message for the toast.
				     errormes=jb.getString("errorMessage");
				      if(error==0){
					    	 // An empty result is caught as text here and again after parsing;
					    	 // both set a no-data message and return the empty list.
					    	 if(jb.getString("result").equalsIgnoreCase("[]")){
								     errormes="没有相关数据";
					    		 return newslist;
					    	 }
					     ar=jb.getJSONArray("result");
					     if(ar.toString().equalsIgnoreCase("[]")){
						     errormes="没有相关数据";
				    		 return newslist;
				    	 }
					    	 if(ar!=null && ar.length()>0){
					    		  for(int i=0;i<ar.length();i++){
					    			  HashMap<String,Object> exam=new HashMap<String,Object>();
					        		 JSONObject jObj=ar.getJSONObject(i);
					        		 // id is stored as an Integer; the click handler turns it back
					        		 // into text with toString.
					        		 exam.put("id",jObj.getInt("id"));
					        		 exam.put("title",jObj.getString("title"));
					        		 exam.put("createon", jObj.getString("createon"));
					        		 exam.put("createuser", jObj.getString("createuser"));
					        		 newslist.add(exam);
					    		  }
				        		 
					    	 }
					    }else{
					    	 return newslist;
					     }
				    	   return newslist;
				    }else{
				    	errormes="获取计划列表失败！";
				    	 return newslist;
				    }
            
            
         }
         catch(Exception e){
        	 // Any exception, including network errors and missing JSON keys, ends here with the
        	 // empty list and a failure message.
        	 System.out.println("get planlist error happened  ");
        	 errormes="获取计划列表失败！";
             e.printStackTrace();
             
         } 
         return newslist;
     }
    
   /**
    * 计算时间
    * @param time
    * @return
    */
    public static String conuntTime(String time){
        	// Turns a yyyy-MM-dd HH:mm time into a coarse elapsed-time text by dividing the
        	// elapsed seconds step by step. For 90000 seconds: 1500 minutes, over 60 so 25 hours,
        	// over 24 so 1 day, giving the days text. A time not in the past gives an empty
        	// string.
        	SimpleDateFormat   format   =   new   SimpleDateFormat   ("yyyy-MM-dd HH:mm");     
	       	Long   gettime   =   null;     
	       	try{  
	       	 // Whole seconds, to match the current time taken below.
	       	 gettime   =format.parse(time).getTime()/ 1000; 
	        }catch(ParseException e){ 
        	 e.printStackTrace();  
            }  
       Long   cost=System.currentTimeMillis()/ 1000- gettime;
       String timestr="";
       if(cost>0){
	       	//分钟
	    	  cost=cost/60;
	    	  //计算大小
		       if(cost>60){
		        	//小时
		        	  cost=cost/60;
		        	  if(cost>24){
				        	//天
				        	  cost=cost/24;
				        	  // Days over 30 become months by dividing by 31, and more than 11
				        	  // months become whole years: 400 days gives 12 months, then 1 year.
				        	  if(cost>30){
				        	   //月
				        	  cost=cost/31;
				        	  if(cost>11){
				        		  timestr=cost/12+"年前";
				        	  }else{
				        		    timestr=cost+"个月前"; 
				        	  }
				        	  }else{
				               //天
				        		    timestr=cost+"天前";
				        	   }
		        	   }else{
		        		   //小时
			        		    timestr=cost+"小时前";
		        	   } 
		        	   
		       }else{
		    	   //分钟
	        	      timestr=cost+"分钟前";
		       }
       }
      return timestr; 
    }
    
    
 /**
  * 截取字符串
  * length表示要截取的长度
  * @param str
  * @return
  */
public static String cutStr(String str,int strlength){
    String temp=str;
	// Keeps at most strlength characters and adds three dots only when text was cut: abcdef with 3
	// gives abc... .
	if(temp.length()>strlength){
    	temp=str.substring(0, strlength)+"...";
       }
      return temp; 
    }
	

/**
 * Calls deleteNLAll and then insertNL for each map in order; a null or empty list never reaches
 * the database.
 */
public void UpdateLocalNews(ArrayList<HashMap<String,Object>> data){
    if(data!=null && data.size()>0){
	    DataBase db=new DataBase(getApplicationContext());
	    db.open();
	    db.deleteNLAll();
 	    for(int i=0;i<data.size();i++){
	    	db.insertNL(data.get(i));
	    }
	    db.close();
    }
}
	

public ArrayList<HashMap<String,Object>> getLocalNews( ){
	 // Opens a DataBase, reads every row through queryNLALLData and closes it before returning
	 // that list.
	 DataBase db=new DataBase(getApplicationContext());
     db.open(); 
	 ArrayList<HashMap<String,Object>> data=db.queryNLALLData();
	 db.close();
	 return data;
  }
	
}
