/*
 * Activity screen that collects search conditions and returns them to its caller in a Bundle when
 * save is pressed: a selected node (id, text and leaf flag), start and end date-times, a keyword
 * and a query type. Initial values come from intent extras when "hasdata" is 1. Otherwise they
 * come from values saved through MyToos, and if those hold no id, the root node is fetched over
 * HTTP in an AsyncTask and saved. Each list row opens an editor whose result is written into a
 * field, after which setListView rebuilds the list from the fields. The "type" extra decides which
 * id/name table is offered for the query type.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.kaowu.kaodiansettings.CitySelection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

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

public class SearchConditionSelection  extends MyActivity {
	/**
	 * Request code for the query-type child screen; the node picker is started with the literal 0,
	 * so onActivityResult tells the two apart by these values.
	 */
	public static final  int Request_SearchType = 1;
	
	private LinearLayout myview;
	private ListView lv;
	private SearchConditionSelectionAdapter sa;
	/**
	 * Three id/name tables built in init from the parallel arrays below, one per condition type,
	 * passed whole to SearchConditionSelection_Child as its "data" extra.
	 */
	private ArrayList<HashMap<String,Object>> caxunarraylist1;
	private ArrayList<HashMap<String,Object>> caxunarraylist2;
	private ArrayList<HashMap<String,Object>> caxunarraylist3;
	
	/**
	 * Snapshot of the current conditions handed to the adapter; replaced with a new map on every
	 * setListView.
	 */
	private HashMap<String,Object> info;
	
	/**
	 * chaxunitems and datatypes are parallel arrays of six: entry i of one pairs with entry i of
	 * the other, so their lengths must match or init's loop throws.
	 */
	private String[] chaxunitems={"-1","1","2","3","4","5"};
	private String[] datatypes={"全部数据","考区","考点名称","考试名称","科目名称","上报人"};
	/**
	 * Parallel pair of ten; same length rule as above.
	 */
	private String[] chaxunitems2={"-1","1","2","3","4","5","6","7","8","9"};
	private String[] datatypes2={"全部数据","考点名称","考试名称","科目名称","考生姓名","准考证号","身份证号","违纪情况","处理结果","录入人员"};
	
	/**
	 * Parallel pair of four whose ids are not in ascending order, so position decides which name
	 * each id is shown with, e.g. index 1 pairs id "3" with the second name.
	 */
	private String[] chaxunitems3={"-1","3","2","4"};
	private String[] datatypes3={"全部数据","考试名称","考点名称","科目名称"};
	/**
	 * Written by the background fetch methods and shown as a toast by onPostExecute when a fetch
	 * fails.
	 */
	private String errormes="";
	/**
	 * Values of the "type" extra; setListView maps 0 to the first table, 1 to the second and
	 * anything else to the third.
	 */
	public static final int SEARCHTYPE_QK=0;
	public static final int SEARCHTYPE_WJ=1;
	public static final int SEARCHTYPE_KD=2;
	private int conditiontype=SEARCHTYPE_QK;
	
	/**
	 * Shared by the thread in showProDialog, which creates it, and by onPostExecute on the main
	 * thread, which dismisses it.
	 */
	private ProgressDialog pdialog;
	private String selectedkaoquid;
	private String selectedkaoqu;
	private String selectedisleaf;
	
	/**
	 * Date-times held as "yyyy-MM-ddTHH:mm:00" strings; empty until the time picker for that end
	 * completes.
	 */
	private String selectedstartdate="";
	private String selectedenddate="";
	private String keywords="";
	/**
	 * "-1" with the first name of every table is the default query type; it is also the first
	 * entry of all three tables.
	 */
	private String chaxuntype="-1";
	private String chaxuntypename="全部数据";
	
	/**
	 * Recreated at the current time on each date-row tap; the picker listeners write into
	 * whichever one datetype selects.
	 */
	Calendar startTime,endTime;
  Button stardatebt,enddatebt;
  
  
  /**
   * Tree endpoint; getBaseData appends "root" as the node parameter.
   */
  private String BaseUrl="http://exam-service.example/KwglApi/kaodianSetting/ListByTree?node=";
	
	@Override
     protected void onActivityResult(int requestCode,int resultCode,Intent data)
	    {
	    	// Only result code 0 with a non-null Intent is acted on; any other code or a null
	    	// Intent leaves the conditions unchanged.
	    	if(resultCode==0&&data!=null)
	    	{
	    		if(requestCode==0)
	    		{
	    			Bundle b=data.getExtras();
	    			if(b!=null)
	    			{
	    				try{
	        				// The node picker returns its choice under "leaf", "id" and "text".
	        				selectedisleaf=b.getString("leaf");
	        				selectedkaoquid=b.getString("id");
	        				selectedkaoqu=b.getString("text");
	    				
	    				// The three fields are overwritten first, so an empty id still replaces
	    				// the old selection; only the redraw is skipped.
	    				if(selectedkaoquid!=null&&!selectedkaoquid.equalsIgnoreCase(""))
	    				{
	    					setListView();
	    				}
	    				
	    				}catch(Exception e)
		    			{
		    				e.printStackTrace();
		    			}
	    			}
	    			
	    			}
	    		else if(requestCode==Request_SearchType)
	    		{
	    			// The child screen returns the chosen table entry as "type" and "typename".
	    			chaxuntype=data.getStringExtra("type");
	    			chaxuntypename=data.getStringExtra("typename");
	    			setListView();
	    		}
	    		
	    	}
	    }
	@Override
	public void onCreate() 
	{
		// The window feature must be requested before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tongjikdcondition);
		 
		// Any exception in init is printed and swallowed, which can leave the screen partly set
		// up.
		try{
		init();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	public void init()
	{	myview=(LinearLayout)findViewById(R.id.mylayout);
	 
		
		// With no "type" extra the screen behaves as SEARCHTYPE_QK.
		conditiontype=getIntent().getIntExtra("type", SEARCHTYPE_QK);
		
 
		
		Button back=(Button)findViewById(R.id.back);
		
		back.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				// Leaving by this button returns result 0 with no data.
				setResult(0, null);
				finish();
			} 
			
		});
		
		Button save=(Button)findViewById(R.id.savecity);
		save.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				
				// Saving requires all three node fields to be non-null and non-empty; dates,
				// keyword and query type may still be empty or at their defaults.
				if(selectedisleaf!=null&&selectedkaoquid!=null&&selectedkaoqu!=null&&
						!selectedisleaf.equalsIgnoreCase("")&&
						!selectedkaoquid.equalsIgnoreCase("")&&
						!selectedkaoqu.equalsIgnoreCase("")
						)
				{
					
					
				
				Intent it=new Intent();
				Bundle b=new Bundle();
				// Uses the same keys getDefaultData reads when "hasdata" is 1, except the two
				// dates, which getDefaultData does not read back.
				b.putString("leaf", selectedisleaf);
				b.putString("kqid", selectedkaoquid);
				b.putString("kqname", selectedkaoqu);
				b.putString("selectedstartdate", selectedstartdate);
				b.putString("selectedenddate", selectedenddate);
				b.putString("keywords", keywords);
				b.putString("chaxuntype", chaxuntype);
				b.putString("chaxuntypename", chaxuntypename);
				it.putExtras(b);
				setResult(0, it);
				finish();
				
				}
				else
				{
					Toast.makeText(SearchConditionSelection.this, "请选择考区",
							Toast.LENGTH_SHORT).show();
				}
					
			}
			
		});
		
	
		
		 
		
		// Defaults are loaded first, and the network fetch only runs if they left no id. The list
		// is drawn at once with whatever is present and redrawn by onPostExecute when the fetch
		// succeeds.
		getDefaultData();
		if(selectedkaoquid==null||selectedkaoquid.equalsIgnoreCase(""))
		{
			
			asyncGeCityInfo();
			
		}
		setListView();
		// The tables are built after the first draw; they are only read when a row is tapped.
		caxunarraylist1=new ArrayList<HashMap<String,Object>>();
		caxunarraylist2=new ArrayList<HashMap<String,Object>>();
		caxunarraylist3=new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<chaxunitems.length;i++)
		{
			HashMap<String,Object> data=new HashMap<String,Object>();
			data.put("id", chaxunitems[i]);
			data.put("name", datatypes[i]);
			caxunarraylist1.add(data);
		}
		
		for(int i=0;i<chaxunitems2.length;i++)
		{
			HashMap<String,Object> data=new HashMap<String,Object>();
			data.put("id", chaxunitems2[i]);
			data.put("name", datatypes2[i]);
			caxunarraylist2.add(data);
		}
		
		for(int i=0;i<chaxunitems3.length;i++)
		{
			HashMap<String,Object> data=new HashMap<String,Object>();
			data.put("id", chaxunitems3[i]);
			data.put("name", datatypes3[i]);
			caxunarraylist3.add(data);
		}
		
	}
	
	public void getDefaultData()
	{
		// When "hasdata" is 1, any missing extra yields null, so a field such as chaxuntype can
		// become null here.
		if(getIntent().getIntExtra("hasdata", 0)==1)
		{
			selectedisleaf=getIntent().getStringExtra("leaf");
			selectedkaoquid=getIntent().getStringExtra("kqid");
			selectedkaoqu=getIntent().getStringExtra("kqname");
			keywords=getIntent().getStringExtra("keywords");
			chaxuntype=getIntent().getStringExtra("chaxuntype");
			chaxuntypename=getIntent().getStringExtra("chaxuntypename");
		}
		else
		{
			// Fallback chain: the saved selection first, then the saved default area, and finally
			// the fetch started in init.
			selectedisleaf=MyToos.getSavedKaoquLeaf(this);
    		selectedkaoquid=MyToos.getSavedKaoquId(this);
    		selectedkaoqu=MyToos.getSavedKaoquName(this);
    		
    		if(selectedkaoquid==null||selectedkaoquid.equalsIgnoreCase(""))
    		{
    			selectedisleaf=MyToos.getSavedDefaultAreaLeaf(this);
        		selectedkaoquid=MyToos.getSavedDefaultAreaId(this);
        		selectedkaoqu=MyToos.getSavedDefaultAreaName(this);
    		}
			
		}
		
	}
	
	@Override
     protected void onResume()
    {
    	
    	super.onResume();
    	
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean flag=true;
    	// Finishes without setting a result, so the caller gets the Activity default of
    	// RESULT_CANCELED with no data. It returns true to consume the key.
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    	  
    		finish();
    	}
    	else
    	{
    		flag= super.onKeyDown(keyCode, event);
    	}
    	return flag;
    }
    
    /**
     * Dialog creation needs a Looper on the creating thread, so this thread prepares one and then
     * blocks in Looper.loop() to run the dialog's messages until the dialog is dismissed. Any
     * earlier dialog is cancelled first,
     * so only one is tracked in pdialog.
     */
    public void showProDialog(String mes)
    {
    	Thread t=new Thread(new Runnable()
    	{

			public void run() {
				Looper.prepare();
				  
	    			// Cancelling and dismissing the earlier dialog fires its dismiss listener,
	    			// which quits the looper of the thread that created it and lets that thread
	    			// end.
	    			if(pdialog!=null)
	    			{
	    				pdialog.cancel();
	    				pdialog.dismiss();
	    				pdialog=null;
	    			}
	    			
	    			pdialog=new ProgressDialog(SearchConditionSelection.this);
	    			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    			pdialog.setTitle("");
	    			pdialog.setMessage(mes);
	    			pdialog.setIndeterminate(false);
	    			pdialog.setCancelable(true);
	    			// Captured so the dismiss listener ends this thread's loop() below. Without it
	    			// the thread would stay blocked after the dialog closes.
	    			final Looper looper=Looper.myLooper();
	    			pdialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    			{
	    				public void onDismiss(DialogInterface dialog)
	    				{
	    					looper.quit();
	    				}
	    			});
	    			pdialog.show();
	    	 
				Looper.loop();
			}
    		
    		
    	});
    	t.start();
    	
    }
    
    public void asyncGeCityInfo()
    { 
    	AsyncTask<Void, Void, Boolean> mytask=new AsyncTask<Void, Void, Boolean>()
    	{
    		// Runs on the main thread. Dismissing the dialog here also triggers its listener,
    		// which stops the dialog's looper thread.
    		protected void onPostExecute(Boolean result) {
    			  
    			if(pdialog!=null)
    			{
    				pdialog.cancel();
    				pdialog.dismiss();
    				pdialog=null;
    			}
    			// On success the fields already hold the fetched root, so a redraw shows it; on
    			// failure errormes holds the reason.
    			if(result)
    			{
    				setListView();
    			}
    			else
    			{
    				Toast.makeText(SearchConditionSelection.this, errormes,
							Toast.LENGTH_SHORT).show();
    			}
                  
    		}

    		protected void onPreExecute() 
    		{
    			showProDialog("正在获取考区请稍后...");
    		}

    		protected Boolean doInBackground(Void... params) 
    		{
    			 
    			// Runs off the main thread; getBaseData writes the selection fields and errormes
    			// directly.
    			return getBaseData();
    		}
    		
    	}; 
    	mytask.execute();
    }
    
    /**
     * Truncates to strlength characters and appends "...", e.g. cutStr("abcdef", 4) gives
     * "abcd..."; strings at or under the limit come back unchanged, and a null str throws.
     */
    public static String cutStr(String str ,int strlength)
    { 
    	String temp=str;
    	if(temp.length()>strlength)
    	{
    		temp=str.substring(0, strlength)+"...";
    	}
		
		return temp;
    }
    
   
    public boolean getBaseData()
    {
    	boolean succflag=true;
    	ArrayList<HashMap<String, Object>> citys=new ArrayList<HashMap<String, Object>>();
    	ArrayList<HashMap<String, Object>> provicens=new ArrayList<HashMap<String, Object>>();
    	
    	
    	// The request goes to the base URL with "root" as the node, passed through MyToos.tranUrl
    	// before use.
    	String url=BaseUrl+"root";
    	url=MyToos.tranUrl(this, url);
    	 
    	 try { 
 			HttpPost httpPost = new HttpPost(url);
 			DefaultHttpClient httpclient = new DefaultHttpClient();
 		    HttpResponse response = httpclient.execute(httpPost);
 			HttpEntity entity = response.getEntity();  
 			String str = EntityUtils.toString(entity);
 			
 			int status_code = response.getStatusLine().getStatusCode();
 			// The body is read before the status is checked; any status other than 200 fails with
 			// its own message.
 			if(status_code==200)
 			{
 				// The literal "[]" is caught before parsing. An empty array written any other way
 				// reaches the length check below, which fails without setting errormes, so the
 				// previous message stays.
 				if(str.equalsIgnoreCase("[]"))
 				{
 					succflag=false;
 					errormes="没有相关数据";
 				}
 				else
 				{
 					 
 					JSONArray jArr=new JSONArray(str);
 		 			
 		 			if(!(jArr.length()>0))
 		 			{
 		 				succflag=false;
 		 			}
 		 			else
 		 			{
	 		 			
 		 					// Only the first element is used. An int id of 12 becomes "12", and
 		 					// leaf true becomes "true".
 		 					JSONObject jb=jArr.getJSONObject(0);

 		 					HashMap<String,Object> info=new HashMap<String,Object>();
 		 					
 		 					selectedkaoquid=jb.getInt("id")+"";
 		 					selectedisleaf=jb.getBoolean("leaf")?"true":"false";
 		 					selectedkaoqu=jb.getString("text");
 		 					
 		 					// Saved both as the current and as the default selection, so the next
 		 					// getDefaultData finds an id and skips this fetch.
 		 					MyToos.SaveKaoqu(this, selectedkaoqu, selectedkaoquid,selectedisleaf);
 		 					MyToos.SaveDefaultArea(this, selectedkaoqu, selectedkaoquid,selectedisleaf);
 		 				
 		 					 
 		 			}
 				}
 			}
 			else 
 			{
 				succflag=false;
 				errormes="获取考区失败！";
 			}
 			

 		}
 		catch (Exception e) 
 		{
 			System.out.println("get citylist error happened  ");
 			succflag=false;
 			errormes="获取考区列表失败！";
 			
 			e.printStackTrace();
 		}
 		
 		
 		return succflag;
 		
    }
    
    
    
    
    /**
     * Expects a JSON object with errorCode, errorMessage and a result array, and returns one {id:
     * Integer, text: String} map per element. It returns null for an empty result, a non-zero
     * errorCode, a non-200 status or any exception. For non-zero codes errormes keeps the server's
     * errorMessage.
     */
    public ArrayList<HashMap<String,Object>> getSourceData(String url)
    {
    	ArrayList<HashMap<String,Object>> data=new ArrayList<HashMap<String,Object>>();
		
    	String s=MyToos.tranUrl(this, url); 
    	 
    	 try { 
 			HttpPost httpPost = new HttpPost(s);
 			DefaultHttpClient httpclient = new DefaultHttpClient();
 			HttpResponse response = httpclient.execute(httpPost);
 			HttpEntity entity = response.getEntity();
 			String str = EntityUtils.toString(entity);
 			int status_code = response.getStatusLine().getStatusCode();
 			if(status_code==200)
 			{
 				JSONArray jArr = new JSONArray();
 				
 				JSONObject jb=new JSONObject(str);
 				int error=jb.getInt("errorCode");
 	 			errormes=jb.getString("errorMessage");
 	 			if(error==0)
 	 			{
 	 				// The empty case is checked twice, once on the raw string and once on the
 	 				// parsed array; both give null with the same message.
 	 				if(jb.getString("result").equalsIgnoreCase("[]"))
 	 				{
 	 					errormes="没有相关数据";
 	 					data=null;
 	 				}
 	 				else
 	 				{
 	 					jArr=jb.getJSONArray("result");
 	 	 	 			
 	 	 	 			if(jArr.toString().equalsIgnoreCase("[]"))
 	 	 	 			{
 	 	 	 				errormes="没有相关数据";
 	 	 					data=null;
 	 	 	 			}
 	 	 	 			else
 	 	 	 			{
 	 	 	 				if(jArr!=null&&jArr.length()>0)
 	 	 	 				{
 	 	 	 					for(int i=0;i<jArr.length();i++)
 	 	 	 					{
 	 	 	 						HashMap<String,Object> exam=new HashMap<String,Object>();
 	 	 	 						JSONObject jObj=jArr.getJSONObject(i);
 	 	 	 						// For example, {"id":5,"text":"x"} becomes a map with id 5 as
 	 	 	 						// an Integer and text "x".
 	 	 	 						exam.put("id",jObj.getInt("id"));
 	 	 	 						exam.put("text",jObj.getString("text"));
 	 	 	 						
 	 	 	 						data.add(exam);
 	 	 	 					}
 	 	 	 				}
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
 		catch (Exception e) 
 		{
 			
 			System.out.println("get conditionselection error happened  ");
 			errormes="获取数据失败！";
 			data=null;
 			e.printStackTrace();
 		}
 		
    	
    	return data;
    }
    
    /**
     * Rebuilds the whole ListView and a new adapter from the current fields on each call. Every
     * editor stores its value in a field and then calls this to show it.
     */
    public void setListView()
    {
    	try{
    	info=new HashMap<String,Object>();
    	info.put("leaf", selectedisleaf);
		info.put("kqid", selectedkaoquid);
		info.put("selectedkaoqu", selectedkaoqu);
		info.put("selectedstartdate", selectedstartdate);
		info.put("selectedenddate", selectedenddate);
		info.put("keywords", keywords);
		info.put("chaxuntype", chaxuntype);
		info.put("chaxuntypename", chaxuntypename);
		
		 
		
    
    	lv=new ListView(this);
		// Clearing the container first drops the previous list, so only one ListView is ever
		// shown.
		myview.removeAllViews();
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);
		
	
		sa=new SearchConditionSelectionAdapter(getApplicationContext(),info);
		 
		// A transparent cache hint keeps the list from painting a solid background while
		// scrolling.
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(0);
        lv.setAdapter(sa);
         
        lv.setOnItemClickListener
        (
        		new AdapterView.OnItemClickListener()
        		{

					public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {
						
						// Row positions: 0 is the start date-time, 1 the end date-time, 2 the node
						// picker and 3 the keyword. Any other row opens the query-type list.
						if(position==0)
						{
							
							 
							 // datetype tells the shared date and time listeners which Calendar to
							 // fill; the picker opens on the current date.
							 datetype=0;
						     startTime = Calendar.getInstance(Locale.CHINA);
						     new DatePickerDialog(SearchConditionSelection.this, dateSetListener, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH)).show();
						}
						else if(position==1)
						{
							
							 // 获取当前时间
							 
							 datetype=1;
				             endTime = Calendar.getInstance(Locale.CHINA);
				             new DatePickerDialog(SearchConditionSelection.this, dateSetListener, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH)).show();
						}
						else if(position==2)
						{
							Intent it=new Intent(SearchConditionSelection.this,CitySelection.class);
							// Request code 0 matches the first branch of onActivityResult.
							startActivityForResult(it, 0);
						}
						else if(position==3)
						{
							 
							 final EditText inputmes= new EditText(SearchConditionSelection.this);
							 Dialog ad=
                            (
                            		new AlertDialog.Builder(SearchConditionSelection.this)
                            		.setTitle("请输入关键字！")
                            		.setView(inputmes)
                            		.setPositiveButton("确定", 
                            			new DialogInterface.OnClickListener(){
                            				public void onClick(DialogInterface dialog, int which)
                            				{
                            					
                            					// Input is trimmed, and an empty entry is stored as
                            					// an empty keyword, which clears the old one.
                            					String mes=inputmes.getText().toString().trim();
                            					
												keywords=mes;
												setListView();
                            				}
                            		 
                            		 }
                            		 )
                            	.setNegativeButton("取消", 
                            		  
                            		new DialogInterface.OnClickListener()
                            		{
                            			public void onClick(DialogInterface dialog, int which)
                            			{
                            			  
                            			  dialog.cancel();
                            			  dialog.dismiss();
                            			 }
                            		}
                            		  
                            		)
                            		.create()
                                 );
							
							ad.show();
							
						}
						else
						{
							Intent it=new Intent(SearchConditionSelection.this,SearchConditionSelection_Child.class);
							it.putExtra("titlename", "请选择查询类别");
							// Type 0 offers six entries, 1 offers ten and any other value offers
							// four.
							if(conditiontype==0)
							{
								it.putExtra("data", caxunarraylist1);
							}
							else if(conditiontype==1)
							{
								it.putExtra("data", caxunarraylist2);
							}
							else
							{
								it.putExtra("data", caxunarraylist3);
							}
							
							startActivityForResult(it, Request_SearchType);
						}
						
						

					}
        	
        	
        		}
        
        );
    	
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}	
    }
    /**
     * Set when a date row is tapped (0 for start, 1 for end) and read by both picker listeners.
     */
    int datetype=0;
     
    
    
    /**
     * Builds a custom dialog with a title, one entry per query type name and a cancel item. Only
     * type 0 gets the first table; every other type, including 2, gets the ten-entry table.
     * Choosing an entry stores its id and name by index and redraws the list.
     */
    public void showSelectItem()
    {
    	ArrayList<DialogItem> items=new ArrayList<DialogItem>();
    	items.add
    	(
    			new DialogItem
    			(
    					"请选择操作",
    					R.layout.custom_dialog_title
    			)
    	);
    	
    	
    	if(conditiontype==0)
    	{
    		for(int i=0;i<datatypes.length;i++)
        	{
        		// The loop index is copied into a final local so the anonymous onClick captures
        		// that entry's value.
        		final int index=i;
        		items.add
            	(
            			new DialogItem
            			(
            					datatypes[i],
            					R.layout.custom_dialog_buttom
            			)
            			{
            				
        	   				public void onClick()
        	   				{
        	   					try
        	   					{

        	   					chaxuntype=chaxunitems[index];
        	   					chaxuntypename=datatypes[index];
        	   					setListView();
        	   					 
        	   					}
        	   					catch(Exception e)
        	   					{
        	   						e.printStackTrace();
        	   						
        	   					}
    	   					
    	   					}
    	   					
            			}
            	);
        	}
    	}
    	else
    	{
    		for(int i=0;i<datatypes2.length;i++)
        	{
        		final int index=i;
        		items.add
            	(
            			new DialogItem
            			(
            					datatypes2[i],
            					R.layout.custom_dialog_buttom
            			)
            			{
            				
        	   				public void onClick()
        	   				{
        	   					
        	   					chaxuntype=chaxunitems2[index];
       	   					chaxuntypename=datatypes2[index];
       	   					setListView();
    	   					
    	   					}
    	   					
            			}
            	);
        	}
    	}
    	
    	
    	items.add
    	(
    			new DialogItem
    			(
    					"取消",
    					R.layout.custom_dialog_cancel
    			)
    	);
    	 
    	Tools.createCustomDialog
    	(
    			 
    			
    			this,items,R.style.CustomDialogNew
    			
    	);
    	
    	
    	
    }
    
    /**
     * 保存设置时间
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
   {
        // Writes the chosen date into the Calendar picked by datetype and zeroes the seconds. It
        // then opens a 24-hour time picker seeded with that Calendar's hour and minute. The date
        // string is only stored in onTimeSet, so cancelling the time dialog leaves the shown value
        // unchanged.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            if(datetype==0)
            {
            startTime.set(Calendar.YEAR, year);
            startTime.set(Calendar.MONTH, monthOfYear);
            startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            startTime.set(Calendar.SECOND, 0);
            
            new TimePickerDialog(SearchConditionSelection.this, timeSetListener, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), true).show();
            }
            else
            {
                endTime.set(Calendar.YEAR, year);
                endTime.set(Calendar.MONTH, monthOfYear);
                endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                endTime.set(Calendar.SECOND, 0);
                
                new TimePickerDialog(SearchConditionSelection.this, timeSetListener, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), true).show();
            
            }
           
            // Redraws before the time is chosen; the stored strings have not changed yet.
            setListView();
        }
    };


     /**
      * 保存设置时间
      */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        // Formats the Calendar with seconds fixed at "00" and swaps the space for "T". For
        // example, hour 9 and minute 5 end in "T09:05:00".
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            
            
            if(datetype==0)
            {
                startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTime.set(Calendar.MINUTE, minute);
                
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
                String curstartime = df.format(startTime.getTime());
                selectedstartdate=curstartime.replace(" ", "T");
                  
            }
            else
            {
                
                endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endTime.set(Calendar.MINUTE, minute);
                
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
                String curstartime = df.format(endTime.getTime());
                selectedenddate=curstartime.replace(" ", "T");
                
                 
            }
            
            // Redraws so the new date-time appears in its row.
            setListView();
            
        }
    };

}
