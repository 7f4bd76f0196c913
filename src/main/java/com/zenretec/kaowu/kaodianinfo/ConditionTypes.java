/*
 * Shows a searchable list of choices fetched from a server and returns the tapped choice's id and
 * text to the calling activity. init reads the intent extras that pick which list to load
 * (conditiontype) and its query values, builds a search bar header, then calls asyncGetData, which
 * runs getSpinerData and getSourceData off the UI thread and stores the rows in source. A search
 * filters source into searchsource, and isinsearch decides which of the two lists setListView
 * binds and which one the item click handler reads. Each row is a map with "id" and "text" keys,
 * and errormes carries the last failure message from the worker thread to the toast shown
 * afterwards.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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

public class ConditionTypes extends MyActivity{
	/**
	 * Values of the "conditiontype" intent extra; each one picks a request URL in getSpinerData
	 * and a set of result extras in the item click handler.
	 */
	private static final int URLTYPE_KSYEAR=0;
	private static final int URLTYPE_KSTYPE=1;
	private static final int URLTYPE_KSNAME=2;
	private static final int URLTYPE_KSKEMU=3;
	private static final int URLTYPE_KSKQ=4;
	private static final int URLTYPE_KSKD=5;
	private static final int URLTYPE_EXAMTYPE=6;
	private static final int URLTYPE_DESCRIBE=7;
	private static final int URLTYPE_CLRESULT=8;
	/**
	 * Selects which list is shown; it stays 0, the year list, when the caller sends no extra.
	 */
	private int conditiontype=0;
	/**
	 * Query values taken from the intent, used per list type in getSpinerData; for example,
	 * requestpam1 and requestpam2 become ksTypeId and ksYear for the exam name list.
	 */
	private String requestpam1;
	private String requestpam2;
	private String requestpam3;
	/**
	 * Written by getSourceData and getSpinerData on the worker thread and read by onPostExecute on
	 * the UI thread for the failure toast.
	 */
	private String errormes="";
	private String BaseUrl="http://exams.example/KwglApi/kaodianSetting/ListByTree?node=";
	private ProgressDialog pdialog;
	private View header;
	private LinearLayout myview;
	private ListView lv;
	private SimpleAdapter sa;
	/**
	 * Full result of the last load; it is replaced by the task result, or set to null when the
	 * load fails or returns no rows.
	 */
	public ArrayList<HashMap<String,Object>> source;
	/**
	 * Subset of source matching the last keyword; it is null when nothing matched.
	 */
	public ArrayList<HashMap<String,Object>> searchsource;
	private String keywords="";
	/**
	 * Set to true by a search and to false by the clear button; it picks the list that setListView
	 * binds and that a tap indexes into.
	 */
	private boolean isinsearch=false;
	@Override
	public void onCreate(){
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 setContentView(R.layout.conditiontypes);
		 init();		 
	}
	public void init(){
		// Extras are read once here; a missing requestpamN stays null, which getSpinerData treats
		// as a missing parameter for the list types that need it.
		conditiontype=this.getIntent().getIntExtra("conditiontype", 0);
		String titlename=this.getIntent().getStringExtra("titlename");
		requestpam1=this.getIntent().getStringExtra("requestpam1");
		requestpam2=this.getIntent().getStringExtra("requestpam2");
		requestpam3=this.getIntent().getStringExtra("requestpam3");		
		TextView title=(TextView)this.findViewById(R.id.title);
		title.setText(titlename);		
		source=new ArrayList<HashMap<String,Object>>();
		searchsource=new ArrayList<HashMap<String,Object>>();
		myview=(LinearLayout)this.findViewById(R.id.mylayout);
		Button back=(Button)this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Returns no data, so the caller can tell a backed-out pick from a real choice.
				setResult(MyActivity.RESULT_CANCELED, null);
				finish();
			}
		});
		LayoutInflater factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);// 初始化一个LayoutInflater对象
	    // Inflated once and reused as the header of every ListView that setListView builds.
	    header = factory.inflate(R.layout.searchbarlinear2, null, false);// 搜索栏，作为列表头部使用
		final EditText keyword=(EditText)header.findViewById(R.id.searchwordsfield);
		Button canclebt=(Button)header.findViewById(R.id.searchbarcleartext);
		Button searchbt=(Button)header.findViewById(R.id.searchbarbt);
		searchbt.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				// Hiding the keyboard and starting the search share one try block, so an exception
				// while hiding the keyboard also leaves the search unstarted.
				try{
					InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ConditionTypes.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					keywords=keyword.getText().toString().trim();
					System.out.println("搜索");					
					isinsearch=true;
					// Filters the source list that is already loaded; no new request is made.
					asyncGetSearchData();
				}catch(Exception e){e.printStackTrace();}	
			}
		});
		keyword.setOnEditorActionListener(new OnEditorActionListener(){
			public boolean onEditorAction(TextView v,int actionId,
					KeyEvent event)
			{
				// Only the keyboard's search action triggers filtering; other editor actions pass
				// through untouched.
				if(actionId == EditorInfo.IME_ACTION_SEARCH)  
				{			
					try{
						InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ConditionTypes.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						keywords=keyword.getText().toString().trim();
						System.out.println("搜索");
						isinsearch=true;
						asyncGetSearchData();
						// 执行搜索 
					}catch(Exception e){e.printStackTrace();}						
				}
				// Returning false lets the system go on with its default handling of the action.
				return false;
			}
			
		});
		canclebt.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				keyword.setText("");
				keywords="";
				try{
					InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ConditionTypes.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}catch(Exception e){e.printStackTrace();}
				// Leaving search mode shows the full source again without fetching it anew.
				isinsearch=false;
				setListView();
				
			}
		});
		
		// Starts the first load; the list appears only when the task finishes.
		asyncGetData();	
	}
	
	public void asyncGetData()
	{
		// onPreExecute shows the progress dialog, and doInBackground fetches the rows.
		// onPostExecute then runs back on the UI thread, closes the dialog, stores the rows and
		// rebuilds the list.
		AsyncTask<Void,Void,ArrayList<HashMap<String,Object>>> mytask=new AsyncTask<Void,Void,ArrayList<HashMap<String,Object>>>()
		{
			protected void onPostExecute(ArrayList<HashMap<String,Object>> result)	
			{
				if(pdialog!=null)
				{
					pdialog.cancel();
					pdialog.dismiss();
				}
				if((result!=null)&&(result.size()>0))
				{
					// An empty result is treated like a failure: source becomes null and errormes
					// is shown as a toast.
					source=result;									
				}
				else{
					source=null;
					Toast.makeText(ConditionTypes.this, errormes, Toast.LENGTH_SHORT).show();
				}
				// For the exam type list, a fixed entry with id "gwy" is appended even when the
				// load failed, so that list always has at least one row.
				if(conditiontype==ConditionTypes.URLTYPE_EXAMTYPE){
					if(source==null){
						source=new ArrayList<HashMap<String,Object>>();
					}
					HashMap<String,Object>exam=new HashMap<String,Object>();
					exam.put("id", "gwy");
					exam.put("text", "自定义");
					source.add(exam);					
				}
				setListView();				
			}
			protected void onPreExecute()		
			{
				showProDialog("正在获取数据请稍后...");				
			}
			protected ArrayList<HashMap<String,Object>> doInBackground(Void... params)
			{				
				return getSpinerData();
			}
		};
		mytask.execute();
	}
	public void asyncGetSearchData()
	{
		// No progress dialog is shown for a search, but onPostExecute still closes one if pdialog
		// is set.
		AsyncTask<Void,Void,ArrayList<HashMap<String,Object>>> mytask=new AsyncTask<Void,Void,ArrayList<HashMap<String,Object>>>()
		{
			protected void onPostExecute(ArrayList<HashMap<String,Object>> result)	
			{
				if(pdialog!=null)
				{
					pdialog.cancel();
					pdialog.dismiss();
				}
				if((result!=null)&&(result.size()>0))
				{
					searchsource=result;												
				}
				else{
					searchsource=null;
					Toast.makeText(ConditionTypes.this, "没有搜索到相关数据", Toast.LENGTH_SHORT).show();
				}
				setListView();				
			}
			protected void onPreExecute()		
			{
			}
			protected ArrayList<HashMap<String,Object>> doInBackground(Void... params)
			{				
				// Reads the keywords field, which the click handler set before execute was called.
				return SearchDatas(keywords);
			}
		};
		mytask.execute();
	}	
	
	/**
	 * Returns the rows of source whose "text" contains keyword, in source order and as the same
	 * map objects; it returns null when source is null or empty. An empty keyword matches every
	 * row, since contains("") is true, so searching for "" over 5 loaded rows yields all 5.
	 */
	public ArrayList<HashMap<String,Object>>SearchDatas(String keyword){
		ArrayList<HashMap<String,Object>>searchdata=new ArrayList<HashMap<String,Object>>();
		if((source==null)||(source.size()==0)){
			searchdata=null;
			return searchdata;
		}
		for(int i=0;i<source.size();i++){
			if(source.get(i).get("text").toString().contains(keyword)){
				searchdata.add(source.get(i));
				
			}
		}
		return searchdata;
	}
	
	/**
	 * Builds and shows a ProgressDialog on a new thread that runs its own Looper; the dialog's
	 * dismiss listener quits that Looper, which lets the thread end. Any previous dialog is closed
	 * first, so pdialog only ever holds the newest one.
	 */
	public void showProDialog(final String mes)
	{
		Thread t=new Thread(new Runnable(){
			public void run(){
				Looper.prepare();
				final Looper looper=Looper.myLooper();
				if(pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				pdialog=new ProgressDialog(ConditionTypes.this); 
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
				pdialog.setTitle("");
				pdialog.setMessage(mes);  
				pdialog.setIndeterminate(false);  
				pdialog.setCancelable(true);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface dialog){
						looper.quit();
					}
				});
				pdialog.show();	
				// Blocks this thread, dispatching its messages, until the dismiss listener calls
				// quit.
				Looper.loop();
			}
		});
		t.start();				
	}
	
	/**
	 * Builds the request URL for conditiontype and fetches it. List types that need intent
	 * parameters set errormes and return null without making a request when one is missing. For
	 * the subject list with requestpam1 "12", the URL ends in getExamSubjectList?KsInfo_id=12.
	 */
	public ArrayList<HashMap<String,Object>> getSpinerData()
	{
		String url="";
		ArrayList<HashMap<String,Object>>list=null;
		switch(conditiontype)
		{
		case URLTYPE_KSYEAR:
		url="http://exams.example/KwglApi/kdInfo/getKsYear?";					
		break;
		case URLTYPE_KSTYPE:
		url="http://exams.example/KwglApi/kdInfo/getKsType?";				
		break;
		case URLTYPE_KSNAME:
		if((requestpam1!=null)&&(requestpam2!=null)){
		url="http://exams.example/KwglApi/kdInfo/getExamNameList?ksTypeId="+
		requestpam1+"&ksYear="+requestpam2;			
		}else{
			errormes="未传入参数";
			return list;
		}
		break;
		case URLTYPE_KSKEMU:
		if(requestpam1!=null){		
			url="http://exams.example/KwglApi/kdInfo/getExamSubjectList?KsInfo_id="
			+requestpam1;
		}else{
			errormes="未传入参数";
			return list;
		}
		break;
		case URLTYPE_KSKQ:
			break;
		case URLTYPE_KSKD:
			if((requestpam1!=null)&&(requestpam2!=null)&&(requestpam3!=null)){
			url="http://exams.example/KwglApi/kdInfo/getkaodianList?kaoqu="+requestpam1
			+"&isLeaf="+requestpam2+"&kskm="+requestpam3;
			}else{
				errormes="未传入参数";
				return list;
			}
			break;
		case URLTYPE_EXAMTYPE:
			url="http://exams.example/KwglApi/kdInfo/getExamType?";
			break;		
		case URLTYPE_DESCRIBE:
			url="http://exams.example/KwglApi/kdInfo/shangbao_weijicode?typeId=1&ExamType="+requestpam1;
			break;
		case URLTYPE_CLRESULT:
			url="http://exams.example/KwglApi/kdInfo/shangbao_weijicode?typeId=2&ExamType="+requestpam1;
			break;
		}
		list=getSourceData(url);
		return list;
	}
	
	/**
	 * Posts to the URL after MyToos.tranUrl rewrites it, then parses a JSON body holding
	 * errorCode, errorMessage and a result array of objects with "id" and "text". It returns the
	 * rows as maps, or null on a non-200 status, a nonzero errorCode, an empty result or any
	 * exception, and in each null case errormes holds the message to show. Example:
	 * {"errorCode":0,"errorMessage":"ok","result":[{"id":"1","text":"A"}]} yields one map {id=1,
	 * text=A}.
	 */
	public ArrayList<HashMap<String,Object>> getSourceData(String url)
	{
				ArrayList<HashMap<String,Object>>data=new ArrayList<HashMap<String,Object>>();
		String url2=MyToos.tranUrl(this, url);
		System.out.println(url2);
		try
		{				
			HttpPost request=new HttpPost(url2);	
			DefaultHttpClient httpclient=new DefaultHttpClient();
			HttpResponse response=httpclient.execute(request);
			HttpEntity entity=response.getEntity();
			String strResult=EntityUtils.toString(entity);				
			int rescode=response.getStatusLine().getStatusCode();					
			if(rescode==200){
				HashMap<String,Object>exam;
				JSONArray jsonArr=new JSONArray();
			    JSONObject json=new JSONObject(strResult);
			    int code=json.getInt("errorCode");
			    // errorMessage is copied into errormes even on success; the empty-result branches
			    // below overwrite it.
			    errormes=json.getString("errorMessage");				  
				if(code==0)
				{
					// The raw string is checked first, so an empty array is caught before
					// getJSONArray; the later check catches the same case from the parsed array.
					if(json.getString("result").equalsIgnoreCase("[]")){
						errormes="没有相关数据";
						data=null;
					}else{											
				    jsonArr=json.getJSONArray("result");
				    if(!jsonArr.toString().equalsIgnoreCase("[]"))
					{
					if((jsonArr!=null)&&(jsonArr.length()>0))
					{			
						for(int i=0;i<jsonArr.length();i++)
						{
							exam=new HashMap<String,Object>();
							JSONObject jObj=jsonArr.getJSONObject(i);
							// getString throws if either key is missing, which sends the whole
							// load to the catch block and discards any rows parsed so far.
							exam.put("id", jObj.getString("id"));
				            exam.put("text", jObj.getString("text"));
				            data.add(exam) ;
							
						}
					}				                   	  	
					}
				    else {
                    	errormes="没有相关数据";
                    	data=null;
                    }
					}
				}
				else
				{					
					data=null;
				}				
				}
			else
			{
			    errormes="获取数据失败！";
			    data=null;
			}
		}
		catch(Exception e)
		{
			System.out.println("get conditionselection error happened  ");
			errormes="获取数据失败！";
			e.printStackTrace();	
			data=null;
		}
		return data;
	}
	
	/**
	 * Replaces the whole ListView on each call rather than swapping adapters, and adds the search
	 * bar header before the adapter is set. When the chosen list is null or empty, sa is null and
	 * only the header shows.
	 */
	public void setListView(){        
        lv=new ListView(this);       		
		myview.removeAllViews();	
		LayoutParams params=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);		
		myview.addView(lv, params);
		// On older platform versions a ListView accepts header views only before setAdapter is
		// called.
		lv.addHeaderView(header);
		if(isinsearch){
			if((searchsource!=null)&&(searchsource.size()>0))
			{
				sa=new SimpleAdapter(ConditionTypes.this,searchsource,R.layout.childapp19,new String[]{"text"},        		   		
       			 new int[]{R.id.childname});
			}
			else{
				sa=null;
			}
		}
		else{
			if((source!=null)&&(source.size()>0))
			{
				sa=new SimpleAdapter(ConditionTypes.this,source,R.layout.childapp19,new String[]{"text"},        		   		
       			 new int[]{R.id.childname});
			}
			else{
				sa=null;
			}
		}
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);	
		lv.setAdapter(sa);
		// With a header present, the position arg2 is one higher than the row index, so the
		// handler uses the id arg3 instead. SimpleAdapter sets that id to the row index, and the
		// header wrapper sets it to -1 for the header. Tapping the first data row gives arg2 1 and
		// arg3 0, which reads element 0.
		lv.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0,View arg1,int arg2,long arg3)
			{
				if(arg3<0){
					return;// the search bar row
				}
				Intent it=new Intent();
				// Each type returns its own pair of extra keys for id and text. The year, exam
				// type, exam name, subject and site types also pass the pick to a MyToos Save
				// method.
				switch(conditiontype)
				{
				case URLTYPE_KSYEAR:
					if(isinsearch){
						it.putExtra("selectedyearid", searchsource.get((int)arg3).get("id").toString());
						it.putExtra("selectedyearname", searchsource.get((int)arg3).get("text").toString());
						MyToos.SaveKSYear(ConditionTypes.this, searchsource.get((int)arg3).get("text").toString(), searchsource.get((int)arg3).get("id").toString());						
					}else{
					it.putExtra("selectedyearid", source.get((int)arg3).get("id").toString());
					it.putExtra("selectedyearname", source.get((int)arg3).get("text").toString());
					MyToos.SaveKSYear(ConditionTypes.this, source.get((int)arg3).get("text").toString(), source.get((int)arg3).get("id").toString());
					}
					break;
				case URLTYPE_KSTYPE:
					if(isinsearch){
					it.putExtra("selectedkstypeid", searchsource.get((int)arg3).get("id").toString());
					it.putExtra("selectedkstypename", searchsource.get((int)arg3).get("text").toString());
					MyToos.SaveKSType(ConditionTypes.this, searchsource.get((int)arg3).get("text").toString(), searchsource.get((int)arg3).get("id").toString());
					}else{
					it.putExtra("selectedkstypeid", source.get((int)arg3).get("id").toString());
					it.putExtra("selectedkstypename", source.get((int)arg3).get("text").toString());
					MyToos.SaveKSType(ConditionTypes.this, source.get((int)arg3).get("text").toString(), source.get((int)arg3).get("id").toString());
					}
					break;
				case URLTYPE_KSNAME:
					if(isinsearch){
					it.putExtra("selectedksnameid", searchsource.get((int)arg3).get("id").toString());
					it.putExtra("selectedksname", searchsource.get((int)arg3).get("text").toString());
					MyToos.SaveKaoshi(ConditionTypes.this, searchsource.get((int)arg3).get("text").toString(), searchsource.get((int)arg3).get("id").toString());
					}else{
					it.putExtra("selectedksnameid", source.get((int)arg3).get("id").toString());
					it.putExtra("selectedksname", source.get((int)arg3).get("text").toString());
					MyToos.SaveKaoshi(ConditionTypes.this, source.get((int)arg3).get("text").toString(), source.get((int)arg3).get("id").toString());
					}
					break;
				case URLTYPE_KSKEMU:
					if(isinsearch){
					it.putExtra("selectedkskmid", searchsource.get((int)arg3).get("id").toString());
					it.putExtra("selectedkskmname", searchsource.get((int)arg3).get("text").toString());
					MyToos.SaveKeMu(ConditionTypes.this, searchsource.get((int)arg3).get("text").toString(), searchsource.get((int)arg3).get("id").toString());
					}else{
					it.putExtra("selectedkskmid", source.get((int)arg3).get("id").toString());
					it.putExtra("selectedkskmname", source.get((int)arg3).get("text").toString());
					MyToos.SaveKeMu(ConditionTypes.this, source.get((int)arg3).get("text").toString(), source.get((int)arg3).get("id").toString());
					}
					break;
				case URLTYPE_KSKQ:
					break;
				case URLTYPE_KSKD:
					if(isinsearch){
						it.putExtra("selectedkdid", searchsource.get((int)arg3).get("id").toString());
						it.putExtra("selectedkdname", searchsource.get((int)arg3).get("text").toString());
						MyToos.SaveKaoDian(ConditionTypes.this, searchsource.get((int)arg3).get("text").toString(), searchsource.get((int)arg3).get("id").toString());
						}else{
					it.putExtra("selectedkdid", source.get((int)arg3).get("id").toString());
					it.putExtra("selectedkdname", source.get((int)arg3).get("text").toString());
					MyToos.SaveKaoDian(ConditionTypes.this, source.get((int)arg3).get("text").toString(), source.get((int)arg3).get("id").toString());
						}
					break;
				case URLTYPE_EXAMTYPE:
					if(isinsearch){
					it.putExtra("examtypeid", searchsource.get((int)arg3).get("id").toString());
					it.putExtra("examtypename", searchsource.get((int)arg3).get("text").toString());
					}else{
					it.putExtra("examtypeid", source.get((int)arg3).get("id").toString());
					it.putExtra("examtypename", source.get((int)arg3).get("text").toString());
					}
					break;
				case URLTYPE_DESCRIBE:
					if(isinsearch){
					it.putExtra("describecode", searchsource.get((int)arg3).get("id").toString());
					it.putExtra("describe", searchsource.get((int)arg3).get("text").toString());
						}else{
					it.putExtra("describecode", source.get((int)arg3).get("id").toString());
					it.putExtra("describe", source.get((int)arg3).get("text").toString());
						}
					break;
				case URLTYPE_CLRESULT:
					if(isinsearch){
					it.putExtra("resultcode", searchsource.get((int)arg3).get("id").toString());
					it.putExtra("result", searchsource.get((int)arg3).get("text").toString());
					}else{
					it.putExtra("resultcode", source.get((int)arg3).get("id").toString());
					it.putExtra("result", source.get((int)arg3).get("text").toString());
					}
					break;
				}
				// RESULT_OK with these extras returns the pick; the caller reads the keys chosen
				// above.
				setResult(MyActivity.RESULT_OK, it);
				finish();
			}
		});
        
	}	
}
