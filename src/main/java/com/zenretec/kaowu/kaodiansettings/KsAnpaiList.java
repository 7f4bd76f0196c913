/*
 * Shows the exam arrangements for the site id passed in the "kdid" extra, grouped by exam name,
 * with a search bar. Each onResume starts asyncGetKemuList: a spinner dialog shows, getKMList
 * posts the request and parses the JSON in the background, and on success the result replaces the
 * static source list and setListView rebuilds the ListView with a KsAnpaiAdapter. Searching
 * filters source by KsName in another background task and swaps the adapter. The pdialog field is
 * set on a separate looper thread and dismissed on the UI thread. errormes is written in the
 * background and read for a toast when a fetch gives no rows.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KsAnpaiList extends MyActivity  {
	private   LinearLayout  myview;
	private EditText keywordss; 
	private ListView  lv;    
    private KsAnpaiAdapter  sa;
    /**
     * Full, unfiltered list from the last successful fetch; static, so it outlives an instance.
     * Searches and the clear button always start from it.
     */
    public   static   ArrayList<HashMap<String, Object>> source  ; 	
	private   ProgressDialog   pdialog;
	private int  pageIndex=1;
	/**
	 * Never reassigned in this class, so the list always opens scrolled to its first item.
	 */
	private int  nowplace=0;
	/**
	 * Set by getKMList on the worker thread and shown as a toast in onPostExecute when no rows
	 * came back.
	 */
	private  String  errormes="";
	private String   BaseUrl="http://kaowu.example/KwglApi/kaodiananpai/listByExam?";
	private  String  kdid="";
	private   String  keywords="";
	private ArrayList<String > headernames;
	private ArrayList<HashMap<String, Object>> sourcedic;
	 private View   header;
	@Override
	public void onCreate() {
 			requestWindowFeature(Window.FEATURE_NO_TITLE); 
 			setContentView(R.layout.kemusettings);
			  TextView myntitlename=(TextView)findViewById(R.id.title); 
			  myntitlename.setText("考试安排");
			  // Read here, before onResume runs, so the first request already carries the id.
			  kdid=getIntent().getStringExtra("kdid");
 			init();
 	}
	public   void   resetData(){
		 pageIndex=1;
	 }
	
 	public   void   init(){
		  resetData();
 	      myview=(LinearLayout) findViewById(R.id.mylayout);
 	   final  Button  back=(Button)findViewById(R.id.back);
 	    back.setOnClickListener(new View.OnClickListener(){
 	    	public  void   onClick(View  v){
 	    		finish();
 	    	}
 	    });
 	}
 	@Override
 	protected void onResume(){
 		super.onResume();
     	// Refetches on every resume, so returning from the edit screen reloads the arrangements.
     	asyncGetKemuList();
 	}
 	   
 	@Override
 	public  boolean onKeyDown(int  keyCode,KeyEvent event){
     	  boolean  returnvalue=true; 
 		   // Back finishes the activity and returns true to consume the event; other keys go to
 		   // the default handling.
 		   if(keyCode==KeyEvent.KEYCODE_BACK){
    		   finish();
    	   }else{
    		   returnvalue=    super.onKeyDown(keyCode, event);
    	   }
     	 return  returnvalue;
     }
 	  
//***************Set   ListView view************
 public   void   setListView(){
     // A new ListView replaces the old one each time, so the header, adapter and listeners are all
     // rebuilt from the current source.
     lv=new   ListView(this);
     myview.removeAllViews();
 	 ViewGroup.LayoutParams  mlp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
 	 myview.addView(lv,mlp);
                 LayoutInflater  inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		         View  header=inflater.inflate(R.layout.searchbarlinear2, null,false);
 		         final EditText   searchkeywords =(EditText)header.findViewById(R.id.searchwordsfield);
 		         Button  clearbt=(Button)header.findViewById(R.id.searchbarcleartext);
 		         Button  searchbt=(Button)header.findViewById(R.id.searchbarbt); 	   
    	   clearbt.setOnClickListener(new   View.OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			// Clearing empties the field and rebuilds the list from the full source, which
    			// undoes any search filter.
    			searchkeywords.setText(""); 
        		try {
        			 	InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			 	// getCurrentFocus may be null; the catch keeps that from stopping the
        			 	// reset.
        			 	imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			} catch (Exception e) {
        				e.printStackTrace();
	        		}
    			setListView();
    		}
    		   
    		   
       });
    	   searchbt.setOnClickListener(new  View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			try {
        			 	InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			 	imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			} catch (Exception e) {
                   	e.printStackTrace();
 		        }
    			 String keywords=	searchkeywords.getText().toString().trim();
    			 // A blank or whitespace-only query only shows a prompt toast and starts no
    			 // search.
    			 if(keywords.length()==0){
    					Toast.makeText(KsAnpaiList.this, "请输入关键字", Toast.LENGTH_SHORT).show();
    					return ;
    		       }
    			     searchData(keywords);
    		}
 		           
    	   });
 		      // The search header is attached only when there is data to search.
 		      if(source!=null&&source.size()>0){
 	 			          lv.addHeaderView(header);
    	   }
 	       // The application context is passed, so the adapter's row clicks start EditKSSettings
 	       // with FLAG_ACTIVITY_NEW_TASK.
 	       sa=new KsAnpaiAdapter(getApplicationContext(), source);
    	   lv.setCacheColorHint(0);
            lv.setVerticalScrollBarEnabled(false);
         	lv.setDivider(getResources().getDrawable(R.drawable.line2)); 
         	lv.setDividerHeight(1);
             lv.setAdapter(sa);
             lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

     			@Override
     			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
     			    checkNetworkInfo(KsAnpaiList.this);
     				}
     		       });
             int   mynowplace=nowplace; 
             lv.setSelectionFromTop(mynowplace, 0);
 }
 /**
  * Filters the static source off the UI thread and shows the matches in a new adapter; the
  * ListView and its header are kept.
  */
 public  void  searchData(final String  keyword){
	 AsyncTask<Void, Void,  ArrayList<HashMap<String, Object>>>    mytask= new AsyncTask<Void, Void,  ArrayList<HashMap<String, Object>>>(){
 		@Override 
 		protected  ArrayList<HashMap<String, Object>> doInBackground(Void... params){
 			ArrayList<HashMap<String, Object>>   datas=new ArrayList<HashMap<String,Object>>();
 	        for(int  i=0;i<source.size();i++){
 	        	String  name=source.get(i).get("KsName").toString();
 	          	// Case-sensitive substring test on KsName: keyword "Math" keeps "Final Math" but
 	          	// not "final math".
 	          	if(name.contains(keyword)){
 	        		datas.add(source.get(i));
 	     	}
 	     }
 	 	return  datas;	
 		}	
 		  @Override
 		protected void onPostExecute( ArrayList<HashMap<String, Object>>  result){
 		    if(pdialog!=null){
 				pdialog.cancel();
 				pdialog.dismiss();
 				pdialog=null;
 		   }		
 		    // No matches sets a null adapter, so the list shows no rows.
 		    if(result==null||result.size()==0){
 		    	sa=null;
 	    	}else
 		   sa =new   KsAnpaiAdapter(getApplicationContext(), result);
 		                lv.setAdapter(sa);
 		   }
 		};
         this. showProDialog("请稍后...");
         mytask.execute();
       }
 public   void    showProDialog(final  String   mes){
       // Builds and shows the dialog on its own thread with its own Looper, so the caller's thread
       // is not held up.
       Thread  t=new Thread(new  Runnable(){
		       			 		public void run() {
		      						    Looper.prepare();
						          	    pdialog = new ProgressDialog(KsAnpaiList.this);  
							           	pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
							           	pdialog.setTitle(""); 
							           	pdialog.setMessage(mes);  
							           	pdialog.setIndeterminate(false);  
							           	pdialog.setCancelable(true);  
							           	final Looper looper=Looper.myLooper();
							           	// Dismissing or cancelling the dialog quits this looper,
							           	// which ends Looper.loop below and so ends the thread.
							           	pdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
							           		public void onDismiss(DialogInterface d){
							           			looper.quit();
							           		}
							           	});
							           	pdialog.show();
							           	// Blocks here running dialog events until the dismiss
							           	// listener quits the looper.
							           	Looper.loop();
		      				}
		       	});
   	      t.start();
  }
	
		  
		 
//***********获取考试列表*********
  public   void    asyncGetKemuList(){
	 AsyncTask<Void, Void,  ArrayList<HashMap<String, Object>>>    mytask= new AsyncTask<Void, Void,  ArrayList<HashMap<String, Object>>>(){
 	       protected  void onPreExecute( ){ 
 			   // onPreExecute runs on the UI thread, before doInBackground.
 			   showProDialog("正在获取科目列表请稍后...");
 	     }
 	    protected  ArrayList<HashMap<String, Object>> doInBackground(Void... params){
 			ArrayList<HashMap<String, Object>> data=getKMList(); 
 	             
 			return   data;
 		}
 	     	 
 	     protected void onPostExecute( ArrayList<HashMap<String, Object>>  result){
 		  if(pdialog!=null){
 			  pdialog.cancel();
 			  pdialog.dismiss();
 			  pdialog=null;
 		  }
 		  	// Only a non-empty result replaces source; otherwise the old data stays and the toast
 		  	// shows the message getKMList left in errormes.
 		  	if(result!=null&&result.size()>0){
 		  		source=result;
 	            setListView();
 	    
 		   	}else{  
 		   		 Toast.makeText(KsAnpaiList.this, errormes, Toast.LENGTH_SHORT).show();
 		   	}
 			          	}	
 		 };
 		 mytask.execute();
       }
 public ArrayList<HashMap<String, Object>>    getKMList(){
       ArrayList<HashMap<String, Object>>  newslist=new ArrayList<HashMap<String, Object>>();
       // The site id is sent as the Id query parameter, and the URL is passed through
       // MyToos.tranUrl before the request.
       String   url=BaseUrl+"Id="+kdid;
 			  url=MyToos.tranUrl(KsAnpaiList.this,url);
 			  System.out.println(url);
       try {
    	   HttpPost   httpPost = new HttpPost(url);
    	   DefaultHttpClient   httpclient = new DefaultHttpClient();
    	   HttpResponse  response= httpclient.execute(httpPost);
    	   HttpEntity 	  entity  =  response.getEntity();   
    	   // The body is read before the status is checked, so a non-200 reply is still consumed.
    	   String   str=  EntityUtils.toString(entity);
    	   int   status_code = response.getStatusLine().getStatusCode();
    	   if(status_code==HttpStatus.SC_OK){
    		   JSONArray  jArr=new JSONArray();
			   JSONObject   jb = new JSONObject(str);
			   // Expects an object with errorCode, errorMessage and result; a missing key throws
			   // and is handled by the catch as a failure.
			   int  error=jb.getInt("errorCode");
			       // The server's message is kept first; the branches below overwrite it for empty
			       // results and for failures.
			       errormes=jb.getString("errorMessage");
			   if(error==0){
	         		
		         			  // An empty result is caught both as the raw string and as the parsed
		         			  // array; either way errormes becomes the no-data text and the list
		         			  // stays empty.
		         			  if(jb.getString("result").equalsIgnoreCase("[]")){
		         				  errormes="没有相关数据";
		         			  }else {
		        				jArr=jb.getJSONArray("result");
		         			  	 if(jArr.toString().equalsIgnoreCase("[]")){
	         				   	 errormes="没有相关数据";
		         			   	  }else  { 
		         			   	 if(jArr!=null&&jArr.length()>0){
			         			 for(int  i=0;i<jArr.length();i++){
			         				HashMap<String, Object>  exam=new  HashMap<String, Object>();
			         				JSONObject  jObj=jArr.getJSONObject(i);
			         				// Id is stored as an Integer and every other field as a
			         				// String; the adapters read KsName, name, ykrs and kcs.
			         				exam.put("Id", jObj.getInt("Id"));
			         				exam.put("KsName", jObj.getString("KsName"));
			         				exam.put("name", jObj.getString("name"));
			         				exam.put("kmId", jObj.getString("kmId"));
			         				exam.put("startDate", jObj.getString("startDate"));
			         				exam.put("endDate", jObj.getString("endDate"));
			         				exam.put("ykrs", jObj.getString("ykrs"));
			         				exam.put("kcs", jObj.getString("kcs"));
			         				exam.put("adduser", jObj.getString("adduser"));
			         				exam.put("addtime", jObj.getString("addtime"));
			         				exam.put("kd", jObj.getString("kd"));
			         			 	newslist.add(exam);
			         			   } 
		         			   	 }    
			         			  }
			    			   }  
			        		 
			        		} 
			     }else{
			    		 errormes="获取科目列表失败！"; 
			     }  
              }
        catch (Exception e) {
		 	System.out.println("get kemulist error happened  ");
			// Any failure, network or JSON, sets the failure text but still returns the rows
			// parsed before it, so a partial list can reach onPostExecute.
			errormes="获取科目列表失败！";
			e.printStackTrace();
			}
	 return  newslist; 
  }	
	
             /**
              * Cuts to strlength characters and adds "...": cutStr("abcdef", 4) gives "abcd...",
              * and a string of length 4 or less is returned as is.
              */
             public  static  String  cutStr(String  str,int  strlength){
     	    String  temp=str;
      	    if(temp.length()>strlength){
    		 temp=str.substring(0, strlength)+"...";
     	      } 
     	    return  temp;
     	
   }
      /**
       * Builds the flat list KsAnpaiListAdapter reads: one marker map per distinct KsName, with Id
       * -12, followed by that name's rows. For KsName values A, B, A it gives [A marker, row0,
       * row2, B marker, row1]. Null or empty data returns early, leaving both fields as they were.
       */
      public   void   setHeaderData(ArrayList<HashMap<String, Object>> data){
			 if(data==null||data.size()<=0)
			return ;
			sourcedic=new ArrayList<HashMap<String, Object>>(); 
			headernames =new ArrayList<String>(); 
			 for(int k=0;k<data.size();k++){
				 String name=data.get(k).get("KsName").toString();
				 if(!headernames.contains(name)){
					 headernames.add(name);
				 }
			 }
			 for(int j=0;j<headernames.size();j++){
				 	HashMap<String, Object>  obj=new HashMap<String, Object>();
				    obj.put("Id", -12);
				 			obj.put("KsName", headernames.get(j));
				 			sourcedic.add(obj);
				 			for(int k=0;k<data.size();k++){
					 String name=data.get(k).get("KsName").toString();
					 // Distinct names are collected with case-sensitive contains, but rows are
					 // matched ignoring case, so names differing only in case each get a header
					 // and each list the other's rows.
					 if(name.equalsIgnoreCase(headernames.get(j))){
					 			sourcedic.add(data.get(k));
					 				  }
				 }
		 }
	}
        /**
         * Inflates a search header into the header field and stores the typed keywords in the
         * keywords field.
         */
        public    void   setListViewHeader(){
        	       LayoutInflater  inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			       header=inflater.inflate(R.layout.searchbarlinear2, null,false);
			            keywordss=(EditText)header.findViewById(R.id.searchbarbt);
			             Button  canclebt=(Button)header.findViewById(R.id.searchbarcancle);
			               Button  button=(Button)header. findViewById(R.id.searchbarcancle);
	   keywordss.setOnEditorActionListener(new TextView.OnEditorActionListener( ){

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					 InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					  imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					  keywords=keywordss.getText().toString().trim();
		    	}
				// Returning false lets the editor carry on with its default action handling after
				// the keywords are read.
				return false;
			}
		   });
	  canclebt.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Clears both the field and the stored keywords, then hides the keyboard.
			keywordss.setText("");
			keywords="";
			 InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	  	     imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									}
		      });
    }   
      
}
