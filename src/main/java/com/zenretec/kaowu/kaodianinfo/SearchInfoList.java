/*
 * Shows paged search results from a remote exam-management API in one of three lists, chosen by
 * searchType 0, 1 or 2, with buttons to switch type and a screen to change the conditions. The
 * conditions (area, dates, keyword and a per-type selection) come first from the launching intent
 * or saved settings, then from SearchConditionSelection through onActivityResult. A new query runs
 * in asyncGetTJKDlist, which resets the page counters, calls getTJKDList off the UI thread and
 * rebuilds the list view. The footer loads further 20-row pages through asyncGemoreCityInfo and
 * appends them. A progress dialog runs on its own looper thread, and errormes carries failure text
 * from the worker to the toasts.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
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

/**
 * Setup happens in the no-argument onCreate that MyActivity declares, not in the framework's
 * Bundle version.
 */
public class SearchInfoList  extends MyActivity{
	/**
	 * Named values for searchType; the code below compares against the literals 0 and 1, and any
	 * other value falls into the type-2 branches.
	 */
	public static final int SEARCHTYPE_QK=0;
	public static final int SEARCHTYPE_WJ=1;
	public static final int SEARCHTYPE_KD=2;
	
	private ListView lv;
	private LinearLayout myview;
	private SearchInfoAdapter sa;
	private View foot;
	private ProgressDialog pdialog; //进度dialog

	private String isleaf;//是否有子考区
	private String kaoquid;// id
	private String kaoquname;// 名字
	private String beginDate;//开始时间
	private String endDate;//结束时间
	private String keyword;//关键字
	/**
	 * One 1-based page counter per result type; each request sends the counter of the current
	 * searchType, and a new search resets all three to 1.
	 */
	private int pageIndex = 1;
	private int pageIndex2 = 1;
	private int pageIndex3 = 1;
	/**
	 * First visible row, saved when the footer is clicked and used to scroll back after the list
	 * is rebuilt or extended.
	 */
	private int nowplace = 0;

	/**
	 * Written on the worker thread by getTJKDList or getBaseData and shown by the post-execute
	 * handlers; the exact text 没有相关数据 tells asyncGemoreCityInfo that paging has reached the end.
	 */
	private String errormes = "";
	
	/**
	 * Selection code and label per type, sent to the condition screen and read back from it; "-1"
	 * with 全部数据 is the starting state.
	 */
	private String chaxunitem="-1";//select
	private String chaxunitem_wj="-1";
	private String chaxunitem_kd="-1";
	private String chaxunitem_name1="全部数据";
	private String chaxunitem_name2="全部数据";
	private String chaxunitem_name3="全部数据";

	/**
	 * Area-tree root queried by getBaseData, passed through MyToos.tranUrl before use.
	 */
	private String CityBaseUrl = "http://kwgl.example/KwglApi/kaodianSetting/ListByTree?node=root";
	
	/**
	 * Set when the condition screen is launched, so the onResume that follows its return does not
	 * start a second query; cleared when a new query posts back.
	 */
	private boolean isresult=false;//是否刚从选择页面返回
	
	private int searchType=0;//0,缺考列表，1，违纪列表，2，考点列表
	
	/**
	 * Rows for types 0, 1 and 2, each a map of string fields copied from the server JSON; a new
	 * search replaces a list and paging appends to it. Each stays null until its first non-empty
	 * search.
	 */
	public ArrayList<HashMap<String,Object>> qklist;//缺考列表 
	public ArrayList<HashMap<String,Object>> weijilist;//违纪列表 
	public ArrayList<HashMap<String,Object>> kdlist;//考点列表 
	
	
	private Button qklistbt;
	private Button weijilistbt;
	private Button kdlistbt;
	
	/**
	 * Only resultCode 0 with a non-null extras bundle updates the conditions and starts a query;
	 * any other result leaves the conditions and isresult as they were.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		if (resultCode == 0) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					isleaf = bundle.getString("leaf");
					kaoquid = bundle.getString("kqid");
					kaoquname = bundle.getString("kqname");
					
					beginDate = bundle.getString("selectedstartdate");
					endDate = bundle.getString("selectedenddate");
					keyword = bundle.getString("keywords");
										
										
					// The returned selection goes only into the slot of the type shown now; the
					// other two types keep theirs.
					if(searchType==0){
						chaxunitem=bundle.getString("chaxuntype");
						chaxunitem_name1=bundle.getString("chaxuntypename");
					}else if(searchType==1){
						chaxunitem_wj=bundle.getString("chaxuntype");
						chaxunitem_name2=bundle.getString("chaxuntypename");
					}else{
						chaxunitem_kd=bundle.getString("chaxuntype");
						chaxunitem_name3=bundle.getString("chaxuntypename");
					}
				
					// On refusal checkData has already shown the reason in a toast, and no query
					// runs.
					if(checkData()){
						asyncGetTJKDlist();
					}
				}
			}
		}	
	}

	@Override
	public void onCreate() {
		// Must precede setContentView, because window features cannot be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchinfo);
		
		((TextView) findViewById(R.id.title)).setText("信息查询");
		
		isresult=false;
		init();

	}
	
	/**
	 * Returns true only when isleaf, kaoquid and kaoquname are non-null and non-empty and
	 * beginDate, endDate, keyword and chaxunitem are non-null. Empty dates and keyword pass, since
	 * only null is rejected there. Of the three selection codes, only chaxunitem is tested. The
	 * first failing check shows its toast.
	 */
	public boolean checkData(){
		boolean ischecked=false;
		if(isleaf != null && kaoquid!= null  && kaoquname!= null && !isleaf.equalsIgnoreCase("") && !kaoquid.equalsIgnoreCase("") && !kaoquname.equalsIgnoreCase("")){
			if (beginDate == null){
				Toast.makeText(SearchInfoList.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
			}else if (endDate == null){
				Toast.makeText(SearchInfoList.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
			}else if(keyword==null){
				Toast.makeText(SearchInfoList.this, "输入关键字", Toast.LENGTH_SHORT).show();
			}else if(chaxunitem==null){
				Toast.makeText(SearchInfoList.this, "请选择查询项", Toast.LENGTH_SHORT).show();
			}else{
				ischecked=true;
			}
		}else{
			Toast.makeText(SearchInfoList.this, "请选择考区", Toast.LENGTH_SHORT).show();
		}
		return ischecked;
	}
	
	public void getDefaultData(){
		
		int hasdata = getIntent().getIntExtra("iskdfun", 0);
		
		// iskdfun 1 means the caller supplied area and keyword; the selections are then set to
		// fixed codes labelled 考试名称 and the dates left empty.
		if(hasdata==1){
			isleaf=getIntent().getStringExtra("isleaf");
			kaoquid = getIntent().getStringExtra("kqid");
			kaoquname = getIntent().getStringExtra("kqname");
			keyword=getIntent().getStringExtra("Svalue");
			
			chaxunitem="3";//select
			chaxunitem_wj="2";
			chaxunitem_kd="3";
			chaxunitem_name1="考试名称";
			chaxunitem_name2="考试名称";
			chaxunitem_name3="考试名称";
			
			beginDate="";
			endDate="";
			
		}else{
			//最近查询的考区
			isleaf = MyToos.getSavedKaoquLeaf(SearchInfoList.this);
			kaoquid = MyToos.getSavedKaoquId(SearchInfoList.this);
			kaoquname = MyToos.getSavedKaoquName(SearchInfoList.this);
			if (kaoquid == null
					|| kaoquid.equalsIgnoreCase("")) {
				// 账号的默认考区
				isleaf = MyToos.getSavedDefaultAreaLeaf(SearchInfoList.this);
				kaoquid = MyToos.getSavedDefaultAreaId(SearchInfoList.this);
				kaoquname = MyToos.getSavedDefaultAreaName(SearchInfoList.this);
			}
			
			// chaxunitem_kd is not reset in this branch and keeps its field value.
			beginDate ="";
			endDate = "";
			keyword = "";
			chaxunitem="-1";
			chaxunitem_wj="-1";
		}
	
	}
	

	/**
	 * Wires the back, condition and type buttons, marks type 0 as the active type, and loads the
	 * starting conditions. The first query is started later by onResume.
	 */
	public void init() {
		pageIndex = 1;
		this.myview = (LinearLayout) findViewById(R.id.mylayout);

		final Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchInfoList.this.finish();
			}
		});
		
		Button selectcondition=(Button)findViewById(R.id.chosecondition);
		selectcondition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(SearchInfoList.this,
						SearchConditionSelection.class);
				
				it.putExtra("type", searchType);
				getIntent().getIntExtra("iskdfun", 0);
				// The condition screen always receives hasdata 1 and the current conditions, plus
				// the selection code and label of the active type only.
				it.putExtra("hasdata", 1);
				
				it.putExtra("leaf", isleaf);
				it.putExtra("kqid", kaoquid);
				it.putExtra("kqname", kaoquname);
				it.putExtra("keywords", keyword);
				if(searchType==0){
					it.putExtra("chaxuntype", chaxunitem);
					it.putExtra("chaxuntypename", chaxunitem_name1);
				}else if(searchType==1){
					it.putExtra("chaxuntype", chaxunitem_wj);
					it.putExtra("chaxuntypename", chaxunitem_name2);
				}else{
					it.putExtra("chaxuntype", chaxunitem_kd);
					it.putExtra("chaxuntypename", chaxunitem_name3);
				}
				startActivityForResult(it, 0);
				// Set after launching so that onResume, which runs again when this screen returns,
				// skips its automatic query.
				isresult=true;	
				
			}
		});

		// Each type button records its type, disables and greys itself, re-enables the other two,
		// and starts a fresh query for that type without calling checkData.
		qklistbt=(Button)findViewById(R.id.quekaolist);
		qklistbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				searchType = 0;
				qklistbt.setClickable(false);
				weijilistbt.setClickable(true);
				kdlistbt.setClickable(true);
				qklistbt.setTextColor(Color.GRAY);
				weijilistbt.setTextColor(Color.BLACK);
				kdlistbt.setTextColor(Color.BLACK);
				asyncGetTJKDlist();
			}
		});
		
		weijilistbt=(Button)findViewById(R.id.weijilist);
		weijilistbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchType = 1;
				qklistbt.setClickable(true);
				weijilistbt.setClickable(false);
				kdlistbt.setClickable(true);
				qklistbt.setTextColor(Color.BLACK);
				weijilistbt.setTextColor(Color.GRAY);
				kdlistbt.setTextColor(Color.BLACK);
				asyncGetTJKDlist();	
			}
		});
		
		kdlistbt=(Button)findViewById(R.id.kdlist);
		kdlistbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchType = 2;
				qklistbt.setClickable(true);
				weijilistbt.setClickable(true);
				kdlistbt.setClickable(false);
				qklistbt.setTextColor(Color.BLACK);
				weijilistbt.setTextColor(Color.BLACK);
				kdlistbt.setTextColor(Color.GRAY);
				asyncGetTJKDlist();	
			}
		});
		
		// Initial button state matches searchType 0.
		qklistbt.setClickable(false);
		weijilistbt.setClickable(true);
		kdlistbt.setClickable(true);
		qklistbt.setTextColor(Color.GRAY);
		weijilistbt.setTextColor(Color.BLACK);
		kdlistbt.setTextColor(Color.BLACK);
		// Runs last, so the onResume that follows onCreate finds the conditions filled in.
		getDefaultData();
	}


	@Override
	protected void onResume(){
		super.onResume();
		// Queries on every resume except the one after the condition screen returns, which
		// onActivityResult handles.
		if(!isresult){
			if(checkData())
			asyncGetTJKDlist();	
		}	
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back always closes this screen; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	@SuppressWarnings("deprecation")
	public void setListView() {
		try {
			
			if (pdialog != null) {
				pdialog.cancel();
				pdialog.dismiss();
				pdialog = null;
			}
			
			// A fresh ListView is built for each search, so footer and adapter state never carry
			// over from an earlier type.
			lv = new ListView(this);
			
			myview.removeAllViews();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,// 宽度为填充满屏
					ViewGroup.LayoutParams.FILL_PARENT);// 高度为填充满屏
			myview.addView(lv, params);

			if (foot != null) {
				lv.removeFooterView(foot);
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			foot = inflater.inflate(R.layout.listview_footer, null, false);

			// Saves the scroll position, advances the counter of the current type and fetches that
			// page; on failure asyncGemoreCityInfo takes the increment back.
			foot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					nowplace = lv.getFirstVisiblePosition();
					
					if(searchType==0){
						pageIndex = pageIndex + 1;
					}else if(searchType==1){
						pageIndex2 = pageIndex2 + 1;
					}
					else{
						pageIndex3 = pageIndex3 + 1;
					}
					asyncGemoreCityInfo();
				}
			});


			// The footer appears only with more than 19 rows, that is at least one full page of
			// 20: 20 rows show it, 19 do not.
			if(searchType==0){
				if(qklist.size()>19){
					lv.addFooterView(foot);
				}
				sa = new SearchInfoAdapter(getApplicationContext(), qklist,0);
			}
			else if(searchType==1){
				if(weijilist.size()>19){
					lv.addFooterView(foot);
				}
				sa = new SearchInfoAdapter(getApplicationContext(), weijilist,1);
			}else{
				if(kdlist.size()>19){
					lv.addFooterView(foot);
				}
				sa = new SearchInfoAdapter(getApplicationContext(), kdlist,2);
			}
			
			lv.setCacheColorHint(0);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(getResources().getDrawable(R.drawable.line2));
			lv.setDividerHeight(1);
			lv.setAdapter(sa);

			// Opens a dialog with the fields of the tapped row, read by key from the list of the
			// current type.
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A missing key makes toString throw; the catch logs it and no dialog appears.
					try{
					String mes="";
					if(searchType==0){
						mes = "省市:" + qklist.get(position).get("shengshiName").toString() + "\n"
							+ "考区:" + qklist.get(position).get("AreaName").toString()+ "\n"
							+ "考点:" + qklist.get(position).get("kdmc").toString() + "\n"
							+ "考试名称:" + "\n" +qklist.get(position).get("KsName").toString()+ "\n"
							+ "科目名称:" + "\n" +qklist.get(position).get("name").toString()+ "\n"
							+ "应考:"
							+ qklist.get(position).get("ykrs").toString() +"   缺考:"
							+ qklist.get(position).get("qkrs").toString() +"\n"
							+ "上报时间:"
							+ qklist.get(position).get("sbsj").toString();
					}else if(searchType==1){
						mes = "考生姓名:" + weijilist.get(position).get("wjname").toString() + "\n"
							+ "准考证号:" + weijilist.get(position).get("zkzh").toString()+ "\n"
							+ "身份证号:" + weijilist.get(position).get("idcard").toString()+ "\n"
							+ "违纪情况记录:" + "\n"+ weijilist.get(position).get("describe").toString()+"\n"
							+ "处理结果:" + "\n" + weijilist.get(position).get("result").toString()+"\n"
							+ "录入人员:"+ weijilist.get(position).get("lrry").toString() +"\n"
							+ "录入时间:"+ weijilist.get(position).get("addTime").toString();
						
					}else{
						mes = "省市:" + kdlist.get(position).get("shengshi").toString() + "\n"
							+ "考区:" + kdlist.get(position).get("kaoqu").toString()+ "\n"
							+ "考点:" + kdlist.get(position).get("kdmc").toString() + "\n"
							+ "考试名称:" + "\n" +kdlist.get(position).get("KsName").toString()+ "\n"
							+ "科目名称:" + "\n" +kdlist.get(position).get("name").toString()+ "\n"
							+ "考试开始时间:" + kdlist.get(position).get("startDate").toString()+ "\n"
							+ "考试结束时间:" + kdlist.get(position).get("endDate").toString()+ "\n"
							+ "应考:"
							+ kdlist.get(position).get("ykrs").toString() +"   缺考:"
							+ kdlist.get(position).get("qkrs").toString() +"\n"
							+ "考室:"+ kdlist.get(position).get("kcs").toString()+"\n"
							+ "考点人员:"+ kdlist.get(position).get("kdry").toString();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SearchInfoList.this).setMessage(mes).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									dialog.dismiss();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();	
					}catch(Exception e){
						
						e.printStackTrace();}
				}
			});

			// Restores the row saved by the last footer click.
			lv.setSelectionFromTop(nowplace, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//在单独线程中显示进度框
	public void showProDialog(String mes) {
		
		// The dialog is built on a new thread that prepares its own Looper and loops until the
		// dialog is dismissed; the dismiss listener quits that looper so the thread ends. pdialog
		// is assigned from that thread, and the post-execute handlers dismiss it only if it is set
		// by then.
		final String m=mes;	
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(SearchInfoList.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(m);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				final Looper looper = Looper.myLooper();
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.show();
				
				Looper.loop();
				
			}
		});
		thread.start();	
	}
	
	/**
	 * Blocking request for one page of the current type. Returns the parsed rows, or null with
	 * errormes set on an empty result, a server error code, a non-200 status or any exception.
	 */
	public ArrayList<HashMap<String,Object>> getTJKDList() {
		ArrayList<HashMap<String,Object>> newslist = new ArrayList<HashMap<String,Object>>();
		// Picks the counter of the active type; for example type 1 on its third page sends page=3.
		int page=-1;
		if(searchType==0)
			page=pageIndex;
		else if(searchType==1)
			page=pageIndex2;
		else
			page=pageIndex3;
		
		String url;
		// Each request asks for 20 rows; only the keyword is URL-encoded, the other values are
		// appended as they are.
		if(searchType==0){
			url = "http://kwgl.example/KwglApi/kdInfo/quekaoList?" + "&kaoqu="
			+ kaoquid+ "&isLeaf=" + isleaf + "&page="+page+ "&pagesize=20" 
			+ "&startTime="+ beginDate + "&endTime="+ endDate +"&selected="
			+ chaxunitem + "&Svalue=" +URLEncoder.encode(keyword);
		}else if(searchType==1){
			url = "http://kwgl.example/KwglApi/kdInfo/weijiList?" + "&kaoqu="
			+ kaoquid+ "&isLeaf=" + isleaf + "&page="+page+ "&pagesize=20"
			+ "&startTime="+ beginDate + "&endTime="+ endDate +"&selected="
			+ chaxunitem_wj + "&Svalue=" +URLEncoder.encode(keyword);
		}else{
			url = "http://kwgl.example/KwglApi/kdInfo/kaodianList?" + "&kaoqu="
			+ kaoquid+ "&isLeaf=" + isleaf + "&page="+page+ "&pagesize=20"
			+ "&startTime="+ beginDate + "&endTime="+ endDate +"&selected="
			+ chaxunitem_kd + "&Svalue=" +URLEncoder.encode(keyword);
			}
		url = MyToos.tranUrl(SearchInfoList.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			// Runs on the calling thread; the two async methods call this from doInBackground.
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();// 获取response信息
			String responseText = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();// 获取状态代码
			if(status_code==200){//请求正常返回
				JSONArray jArrs = new JSONArray();
				// The body must be a JSON object with errorCode, errorMessage and result;
				// errorMessage is kept as errormes, so a nonzero errorCode shows the server's own
				// text.
				JSONObject jb = new JSONObject(responseText);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// An empty result array gives null with the no-data message, which
					// asyncGemoreCityInfo treats as the last page.
					if(jb.getString("result").equalsIgnoreCase("[]")){
						errormes = "没有相关数据";
						newslist=null;
					}else{
						JSONArray jArr = jb.getJSONArray("result");
						if(jArr.toString().equalsIgnoreCase("[]")){
							errormes = "没有相关数据";
							newslist=null;
						}else if (jArr != null && jArr.length() > 0) {
							for (int i = 0; i < jArr.length(); i++) {
								HashMap<String,Object> exam = new HashMap<String,Object>();
								JSONObject jObj = jArr.getJSONObject(i);
								
								// Each row copies the fields that the detail dialog of its type
								// reads; getString throws on a missing field, which lands in the
								// catch and discards the whole page.
								if(searchType==0){
									exam.put("shengshiName",jObj.getString("shengshiName"));
									exam.put("AreaName",jObj.getString("AreaName"));
									exam.put("kdmc",jObj.getString("kdmc"));
									exam.put("KsName",jObj.getString("KsName"));
									exam.put("name",jObj.getString("name"));
									exam.put("ykrs",jObj.getString("ykrs"));
									exam.put("qkrs",jObj.getString("qkrs"));
									exam.put("sbsj",jObj.getString("sbsj"));
									
								}
								else if(searchType==1){
									exam.put("Id",jObj.getString("Id"));
									exam.put("AreaName",jObj.getString("AreaName"));
									exam.put("kdmc",jObj.getString("kdmc"));
									exam.put("KsName",jObj.getString("KsName"));
									exam.put("name",jObj.getString("name"));
									exam.put("wjname",jObj.getString("wjname"));
									exam.put("zkzh",jObj.getString("zkzh"));
									exam.put("idcard",jObj.getString("idcard"));
									exam.put("describe",jObj.getString("describe"));
									exam.put("result",jObj.getString("result"));
									exam.put("lrry",jObj.getString("lrry"));
									exam.put("addTime",jObj.getString("addTime"));
								}else{
									exam.put("shengshi",jObj.getString("shengshi"));
									exam.put("kaoqu",jObj.getString("kaoqu"));
									exam.put("kdmc",jObj.getString("kdmc"));
									exam.put("KsName",jObj.getString("KsName"));
									exam.put("name",jObj.getString("name"));
									exam.put("startDate",jObj.getString("startDate"));
									exam.put("endDate",jObj.getString("endDate"));
									exam.put("ykrs",jObj.getString("ykrs"));
									exam.put("qkrs",jObj.getString("qkrs"));
									exam.put("kcs",jObj.getString("kcs"));
									exam.put("kdry",jObj.getString("kdry"));
								}
								
								newslist.add(exam);
							}
						}
					}
				} else {
					// error code
					newslist = null;
				}
				
			}else{
				errormes = "获取查询列表失败！";
				newslist = null;
			}
			
		} catch (Exception e) {
			// Any network, parse or field failure returns null with the generic failure message.
			System.out.println("get searcheinfo error happened  ");
			errormes = "获取查询列表失败！";
			newslist = null;
			e.printStackTrace();
		}
		return newslist;
	}
	
	/**
	 * Fetches the area tree root, adopts its first node as the current area (overwriting isleaf,
	 * kaoquid and kaoquname), then runs getTJKDList with the other conditions as they stand.
	 * Returns null on an empty tree, a non-200 status or any exception, setting errormes each
	 * time.
	 */
	public ArrayList<HashMap<String,Object>> getBaseData() {
		ArrayList<HashMap<String,Object>> list = null;
		String url = CityBaseUrl;
		url = MyToos.tranUrl(SearchInfoList.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();// 获取response信息
			String responseText = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();// 获取状态代码
			if(status_code==200){//请求正常返回
				if(responseText.equalsIgnoreCase("[]")){
					errormes = "没有相关数据";
				}else{
					JSONArray jArr = new JSONArray(responseText);
					JSONObject jb = jArr.getJSONObject(0);
					// Stored as the string "true" or "false" because it is sent on as the isLeaf
					// parameter.
					isleaf = jb.getBoolean("leaf")?"true":"false";
					kaoquid = jb.getString("id");
					kaoquname = jb.getString("text");
					list = getTJKDList();
				}
			}else{
				errormes = "获取考区失败！";
			}
			
		} catch (Exception e) {
			System.out.println("get citylist error happened  ");
			errormes = "获取考区列表失败！";
			e.printStackTrace();
		}
		return list;
	}
	
	//把字符串截断
	public static String cutStr(String str, int strlength) {
		// Returns str unchanged when it fits, else its first strlength characters plus "...":
		// cutStr("abcdef", 4) gives "abcd...". str must be non-null.
		String temp = str;
		if (temp.length() > strlength)
			temp = str.substring(0, strlength) + "...";
		return temp;
	}
	

	/**
	 * Starts a fresh search from page 1 of the current type and shows its result, replacing the
	 * shown list.
	 */
	public void asyncGetTJKDlist() {
		AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
				// Clearing the flag here re-enables the automatic query in onResume.
				isresult=false;
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// A non-empty result replaces the list of the current type; null or empty leaves
				// that list as it was and shows an empty view with the error toast.
				if (result != null && result.size() > 0) {
					if(searchType==0)
						qklist = result;
					else if(searchType==1)
						weijilist = result;
					else
						kdlist = result;
					setListView();
				} else {
					lv = new ListView(SearchInfoList.this);
					myview.removeAllViews();
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,// 宽度为填充满屏
							ViewGroup.LayoutParams.FILL_PARENT);// 高度为填充满屏
					myview.addView(lv, params);
					if (foot != null) {
						lv.removeFooterView(foot);
					}
					lv.setAdapter(null);
					
					//信息提示
					Toast.makeText(SearchInfoList.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("请稍后...");
				// Runs on the UI thread before doInBackground, so getTJKDList always fetches page
				// 1; all three counters reset, not only the current one.
				pageIndex = pageIndex2 = pageIndex3 = 1;//新查询从第一页开始
			}

			@Override
			protected ArrayList<HashMap<String,Object>> doInBackground(Void... params) {
				return getTJKDList();
			}

		};
		mytask.execute();
	}
	// 异步加载下一页查询结果
	public void asyncGemoreCityInfo() {
		// Fetches the page already advanced by the footer click and appends it to the current
		// list.
		AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// Appends to the list of the current type and notifies the adapter set up in
				// setListView, then scrolls back to the saved row.
				if (result != null && result.size() > 0) {
					if(searchType==0)
						qklist.addAll(result);
					else if(searchType==1)
						weijilist.addAll(result);
					else
						kdlist.addAll(result);
					sa.notifyDataSetChanged();
					lv.setSelectionFromTop(nowplace, 0);
				} else {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					// The no-data message means the end was reached, so the footer is removed and
					// the counter stays advanced; any other failure keeps the footer.
					if(errormes.equalsIgnoreCase("没有相关数据")){
						Toast.makeText(SearchInfoList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
						lv.removeFooterView(foot);
					}else{
						Toast.makeText(SearchInfoList.this, errormes, Toast.LENGTH_SHORT).show();
						// 重置页面索引
						if(searchType==0){
							pageIndex = pageIndex - 1;
						}
						else if(searchType==1){
							pageIndex2 = pageIndex2 - 1;
						}
						else{
							pageIndex3 = pageIndex3 - 1;
						}
					}
					
					
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取查询列表...");
			}

			@Override
			protected ArrayList<HashMap<String,Object>> doInBackground(Void... params) {
				return getTJKDList();
			}

		};
		mytask.execute();
	}

}
