/*
 * Lets the user pick one item from a list of id/text pairs and hands the pick back to the calling
 * screen as an activity result. The intent's conditiontype picks the list: four types fetch it by
 * HTTP POST from a fixed endpoint, and the fifth builds a fixed local list of query fields.
 * asyncGetData loads the list off the UI thread into source, and the search bar header filters
 * source into searchsource. isinsearch decides which of the two setListView shows and which one
 * the click handler reads. A tap returns selectedid and selectedname with RESULT_OK, while the
 * back button returns RESULT_CANCELED.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.ProgressDialog;
import android.content.Context;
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

public class QingdianConditionTypes extends MyActivity{
	private LinearLayout myview;
	/**
	 * Full list loaded for the current conditiontype; it is set to null when loading returns
	 * nothing, which SearchDatas and setListView both check for.
	 */
	public ArrayList<HashMap<String, Object>> source;
	/**
	 * Subset of source whose text contains keywords; it is null when a search matched nothing.
	 */
	public ArrayList<HashMap<String, Object>> searchsource;
	private static final int URLTYPE_KSNAME=0;//获取考试场次名称
	private static final int URLTYPE_KMNAME=1;//获取考试科目名称
	private static final int URLTYPE_KQNAME=2;//获取考试考区名称
	private static final int URLTYPE_SHIJUAN=3;//获取试卷分发
	private static final int URLTYPE_CHAXUN=4;//获取查询项
	/**
	 * Read from the intent in init; a value outside 0 to 4 matches no case in getSpinerData and
	 * falls through to getSourceData with an empty url.
	 */
	private int conditiontype=0;
	private String requestpam1,requestpam2,requestpam3;
	/**
	 * Message from the last getSourceData call, written on the background thread and shown as a
	 * toast by asyncGetData when the result is empty.
	 */
	private String errormes="";
	private String BaseUrl="http://exam-service.example/KwglApi/kaodianSetting/ListByTree?node=";
	private ListView lv;
	private SimpleAdapter sa;
	private ProgressDialog pdialog;
	/**
	 * Search bar view, inflated once in init and attached as the header of every ListView that
	 * setListView builds.
	 */
	private View header;
	private String keywords="";
	/**
	 * True after a search is submitted and false after cancel; it selects both the displayed list
	 * and the list that clicked row ids index into.
	 */
	private boolean isinsearch=false;
	/**
	 * The no-title feature is requested before setContentView because Android requires window
	 * features to be set before content is added.
	 */
	@Override
	public void onCreate(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conditiontypes);
		init();
	}
	public void init(){
		// Defaults to the exam-session list when the caller passes no conditiontype.
		conditiontype=getIntent().getIntExtra("conditiontype", URLTYPE_KSNAME);
		String titlename=getIntent().getStringExtra("titlename");
		requestpam1=getIntent().getStringExtra("requestpam1");
		requestpam2=getIntent().getStringExtra("requestpam2");
		requestpam3=getIntent().getStringExtra("requestpam3");
		TextView title=(TextView) findViewById(R.id.title);
		title.setText(titlename);
		source=new ArrayList<HashMap<String, Object>>();
		searchsource=new ArrayList<HashMap<String, Object>>();
		myview=(LinearLayout) findViewById(R.id.mylayout);
		Button back=(Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be attached later as a list header.
		header = inflater.inflate(R.layout.searchbarlinear, null, false);
		final EditText keyword=(EditText) header.findViewById(R.id.searchedittext);
		final Button canclebt=(Button) header.findViewById(R.id.searchbarcancle);	
		keyword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionid, KeyEvent arg2) {
				// Only the keyboard's search action runs a search; the method returns false in
				// every case, so default editor handling still runs.
				if(actionid==EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					// Trimmed so surrounding spaces do not change the match; an empty string
					// matches every entry in SearchDatas.
					keywords=keyword.getText().toString().trim();
					System.out.println("搜索");
					isinsearch=true;
					asyncGetSearchData();			
				}
				return false;
			}});
		canclebt.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Cancel clears the query and switches back to the full list already held in
				// source, without fetching it again.
				keyword.setText("");
				keywords="";
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				 isinsearch=false;
				 setListView();
			}
			
		});
		// The first load starts here, so the list area stays empty until the background task
		// finishes.
		asyncGetData();
	}
	public void asyncGetData(){
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask=new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>(){
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
				} 
				if(result!=null&&result.size()>0){
					source=result;
				}else{
					source=null;
					Toast.makeText(QingdianConditionTypes.this, errormes, Toast.LENGTH_SHORT).show();
				}
				setListView();
			}
			@Override
			protected void onPreExecute() {
				showProDialog("正在获取数据请稍后...");
			}
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... arg0) {
				return getSpinerData();
			}};
			 mytask.execute();		
	}
	public void asyncGetSearchData(){
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask=new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>(){
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
				} 
				// An empty match list is stored as null, so setListView shows no data rows and no
				// click can index into it.
				if(result!=null&&result.size()>0){
					searchsource=result;
				}else{
					searchsource=null;
					Toast.makeText(QingdianConditionTypes.this, "没有搜索到相关数据", Toast.LENGTH_SHORT).show();
				}
				setListView();
			}
			@Override
			protected void onPreExecute() {
				showProDialog("正在获取数据请稍后...");
			}
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... arg0) {
				return SearchDatas(keywords);
			}};
			 mytask.execute();		
	}
	//在筛选数据
	public ArrayList<HashMap<String,Object>> SearchDatas(String keyword){
		// Runs inside doInBackground. Matching is a case-sensitive substring test on each entry's
		// text, so the keyword "ab" keeps "xaby" but not "AB". The matched maps are the same
		// objects held in source.
		ArrayList<HashMap<String, Object>> searchdata=new ArrayList<HashMap<String,Object>>();
		if(source==null||source.size()==0){
			// Returns null rather than an empty list when there is nothing to search.
			searchdata=null;
		}else{
			for(int i=0;i<source.size();i++){
				if(source.get(i).get("text").toString().contains(keyword)){
					searchdata.add(source.get(i));
				}
			}
		}
		return searchdata;
	}
	public void showProDialog(final String mes){
		// Builds the dialog on a new thread with its own Looper. Looper.loop keeps that thread
		// running to serve the dialog until it is dismissed; the caller waits until it shows.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				// Any dialog still open from an earlier call is closed before a new one replaces
				// pdialog.
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				} 
				pdialog=new ProgressDialog(QingdianConditionTypes.this);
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
	/**
	 * Maps conditiontype to an endpoint; URLTYPE_CHAXUN returns the local list without any network
	 * call.
	 */
	public ArrayList<HashMap<String, Object>> getSpinerData(){
		String url="";
		switch(conditiontype){
		case URLTYPE_KSNAME:
			url="http://exam-service.example/KwglApis/ddgl/getksmc?";
			break;
		case URLTYPE_KMNAME:
			url="http://exam-service.example/KwglApis/ddgl/getkmmc?";
			break;
		case URLTYPE_KQNAME:
			url="http://exam-service.example/KwglApis/ddgl/getkqmc?";
			break;
		case URLTYPE_SHIJUAN:
			url="http://exam-service.example/KwglApis/ddgl/getsjfs?";
			break;
		case URLTYPE_CHAXUN:
			return getChaxunitems();
		}
		return getSourceData(url);
	}
	public ArrayList<HashMap<String, Object>> getChaxunitems(){
		ArrayList<HashMap<String, Object>> data= new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object>exam=new HashMap<String, Object>();
		// The first entry has an empty id and serves as a header-like row, but it can still be
		// picked and returned like any other.
		exam.put("id", "");
		exam.put("text", "查询项");
		data.add(exam);
		
		HashMap<String, Object>exam1=new HashMap<String, Object>();
		exam1.put("id", "1");
		exam1.put("text", "任务编码");
		data.add(exam1);
		
		HashMap<String, Object>exam2=new HashMap<String, Object>();
		exam2.put("id", "2");
		exam2.put("text", "科目代码");
		data.add(exam2);
		
		HashMap<String, Object>exam3=new HashMap<String, Object>();
		exam3.put("id", "3");
		exam3.put("text", "场次代码");
		data.add(exam3);
		
		HashMap<String, Object>exam4=new HashMap<String, Object>();
		exam4.put("id", "4");
		exam4.put("text", "试卷袋电子标签");
		data.add(exam4);
		
		HashMap<String, Object>exam5=new HashMap<String, Object>();
		exam5.put("id", "5");
		exam5.put("text", "考区编码");
		data.add(exam5);
		
		HashMap<String, Object>exam6=new HashMap<String, Object>();
		exam6.put("id", "6");
		exam6.put("text", "考点名称");
		data.add(exam6);
		
		HashMap<String, Object>exam7=new HashMap<String, Object>();
		exam7.put("id", "7");
		exam7.put("text", "考点代码");
		data.add(exam7);
		
		HashMap<String, Object>exam8=new HashMap<String, Object>();
		exam8.put("id", "8");
		exam8.put("text", "交接地点");
		data.add(exam8);
		
		HashMap<String, Object>exam9=new HashMap<String, Object>();
		exam9.put("id", "9");
		exam9.put("text", "联系人");
		data.add(exam9);		
		return data;
	}
	
	
	public ArrayList<HashMap<String, Object>> getSourceData(String url){
		ArrayList<HashMap<String, Object>> data= new ArrayList<HashMap<String, Object>>();
		// The url passes through MyToos.tranUrl, and the string that call returns is what gets
		// posted.
		String s=MyToos.tranUrl(this, url);
		System.out.println(s);
		try {
			HttpPost httpPost = new HttpPost(s);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response=null;
			HttpEntity entity=null;
			response= httpclient.execute(httpPost);
			entity=response.getEntity();
			String str ="";
			// The body is read before the status check, so a failed read throws into the catch and
			// reports 获取数据失败！.
			str =EntityUtils.toString(entity);
			//判断是否请求成功
			if(response.getStatusLine().getStatusCode()==200){
				//根据返回数据表的条数，初始化数据源个数
				JSONArray jArr=new JSONArray();
				// Expects an object with errorCode, errorMessage and result; a missing key throws
				// and lands in the catch.
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
                errormes = jb.getString("errorMessage");
				// A nonzero errorCode keeps the server's errorMessage in errormes, so that message
				// is what the toast shows.
				if (error == 0) {
					// An empty result is checked twice, first on the raw string and then on the
					// parsed array; either check gives null with 没有相关数据.
					if(jb.getString("result").equalsIgnoreCase("[]")){
						errormes="没有相关数据";
						data=null;
					}else{
						jArr = jb.getJSONArray("result");
						if(jArr.toString().equalsIgnoreCase("[]")){
							errormes="没有相关数据";
							data=null;
						}else{
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i++) {
									 HashMap<String, Object>exam=new HashMap<String, Object>();
									JSONObject jObj = jArr.getJSONObject(i);
									// Each element must carry id and text; one bad element fails
									// the whole load, because the catch replaces the partly filled
									// list with null.
									exam.put("id", jObj.getString("id"));
									exam.put("text", jObj.getString("text"));
									data.add(exam);
								}
							}
						}
						
					}
					
				} else {
					data=null;
				}
			}else{
				errormes="获取数据失败！";
				data=null;
			}
		} catch (Exception e) {
			System.out.println("get conditionselection error happened  ");
			errormes="获取数据失败！";
			e.printStackTrace();
			data=null;
		}	
		// Every path returns either a non-empty list or null, never an empty list.
		return data;
	}
	public void setListView(){
		// A fresh ListView replaces the old one on every call, and the header is attached before
		// the adapter is set.
		lv =new ListView(this);
		myview.removeAllViews();
		LayoutParams params=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		myview.addView(lv, params);
		lv.addHeaderView(header);
		if(isinsearch){
			if(searchsource!=null&&searchsource.size()>0){
				sa=new SimpleAdapter(this, searchsource, R.layout.childapp19, new String[]{"text"}, new int[]{R.id.childname});
			}else{
				// A null adapter leaves the list showing only the header row.
				sa=null;
			}
		}else{
			if(source!=null&&source.size()>0){
				sa=new SimpleAdapter(this, source, R.layout.childapp19, new String[]{"text"}, new int[]{R.id.childname});
			}else{
				sa=null;
			}
		}
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//搜索栏表头的id为-1
				if(arg3<0){
					return;
				}
				// With a SimpleAdapter, a row's id equals its position in the data list. That lets
				// arg3 index directly into whichever list isinsearch selects; for example, the
				// first data row under the header has id 0.
				Intent it=new Intent();
				if(isinsearch){
					it.putExtra("selectedid", searchsource.get((int) arg3).get("id").toString());
					it.putExtra("selectedname", searchsource.get((int) arg3).get("text").toString());
				}else{
					it.putExtra("selectedid", source.get((int) arg3).get("id").toString());
					it.putExtra("selectedname", source.get((int) arg3).get("text").toString());
				}
				
				// The caller receives the chosen id and text as strings; finishing right after
				// hands the result back.
				setResult(RESULT_OK, it);
				finish();
			}});
	}
}
