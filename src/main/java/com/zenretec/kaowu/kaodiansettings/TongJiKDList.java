/*
 * Shows a paged list of exam-site statistics for one exam area, filtered by dates, keyword and
 * query item, fetched as JSON from a web service. The filter fields start from saved area settings
 * or from intent extras, depending on the tag read in onCreate, and can be replaced by the result
 * of KDConditionSelection. checkData gates every first-page load. asyncGetTJKDlist loads page 1
 * and rebuilds the list through setListView, while the footer row calls asyncGemoreCityInfo to
 * append the next page. Both tasks run getTJKDList in the background, show a blocking progress
 * dialog first, and learn of failures through a null result plus the shared errormes field.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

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

public class TongJiKDList extends MyActivity{

	private ListView lv;
	private TongJiKDAdapter sa;
	/**
	 * Rows that back the adapter and the item-click handler; replaced on a first-page load and
	 * extended in place by later pages.
	 */
	public ArrayList<HashMap<String, Object>> source;
	/**
	 * 1-based page number sent as the page parameter; each request asks for 20 rows.
	 */
	private int pageIndex = 1;
	private View foot;
	/**
	 * First visible row saved before a "load more" so the list can scroll back to it after rows
	 * are appended or the list is rebuilt.
	 */
	private int nowplace = 0;
	private ProgressDialog pdialog;
	private LinearLayout myview;
	/**
	 * Written on the background thread by getTJKDList and getBaseData, and read in onPostExecute
	 * to build the toast or decide whether paging has ended.
	 */
	private String errormes = "";
	private String CityBaseUrl = "http://exam-api.example/KwglApi/kaodianSetting/ListByTree?node=root";
	/**
	 * True from launching the condition screen until a first-page load finishes; while true,
	 * onResume does not reload.
	 */
	private boolean isresult = false;
	private String isleaf;
	private String kaoquid ;
	private String kaoquname ;
	private String beginDate;
	private String endDate ;
	private String keyword;
	private String chaxunitem;
	private int tag = TAG_DEFATLT;
	private final static int TAG_DEFATLT = 0; // use the saved exam area
	private final static int TAG_KSRL = 1; // use the exam area passed in the intent
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 0 with extras replaces the filter. A missing extra overwrites its field
		// with null, so checkData then shows a toast and skips the load.
		if(resultCode==0 && data != null){
			Bundle b = data.getExtras();
			if(b!=null){
				isleaf = b.getString("leaf");
				kaoquid = b.getString("kqid");
				kaoquname = b.getString("kqname");
				beginDate = b.getString("selectedstartdate");
				endDate = b.getString("selectedenddate");
				keyword = b.getString("keywords");
				chaxunitem = b.getString("chaxuntype");
				if(checkData()){
					asyncGetTJKDlist();
				}
			}
		}
	}
	@Override
	public void onCreate() {	
		/*
		 * 无标题栏
		 */
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shangbaokdlist);
		
		TextView titletv = (TextView)findViewById(R.id.title);
		titletv.setText("考点统计");
		
		// Any tag other than TAG_DEFATLT makes init take the filter from intent extras.
		tag = getIntent().getIntExtra("tag", TAG_DEFATLT);
		isresult = false;
		init();
		
	}
	
	/**
	 * Checks fields in a fixed order and toasts only the first problem. The area fields must be
	 * non-empty, but dates, keyword and query item only need to be non-null, so the "" and "-1"
	 * defaults pass.
	 */
	public boolean checkData(){
		boolean boo = false;
		if(isleaf == null || kaoquid == null || kaoquname == null ||
				isleaf.equalsIgnoreCase("") || kaoquid.equalsIgnoreCase("") || kaoquname.equalsIgnoreCase("")){
			Toast.makeText(this, "请选择考区", Toast.LENGTH_SHORT).show();
		}else if(beginDate == null){
			Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
		}else if(endDate == null){
			Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
		}else if(keyword == null){
			Toast.makeText(this, "输入关键字", Toast.LENGTH_SHORT).show();
		}else if(chaxunitem == null){
			Toast.makeText(this, "请选择查询项", Toast.LENGTH_SHORT).show();
		}else{
			boo = true;
		}
		return boo;
	}
	
	/**
	 * Prefers the saved exam area and falls back to the default area when no saved id exists. The
	 * other filters start empty, and "-1" is the query item.
	 */
	public void getDefaultData(){
		isleaf = MyToos.getSavedKaoquLeaf(this);
		kaoquid = MyToos.getSavedKaoquId(this);
		kaoquname = MyToos.getSavedKaoquName(this);
		if(kaoquid == null || kaoquid.equalsIgnoreCase("")){

			isleaf = MyToos.getSavedDefaultAreaLeaf(this);
			kaoquid = MyToos.getSavedDefaultAreaId(this);
			kaoquname = MyToos.getSavedDefaultAreaName(this);
		}
		beginDate = "";
		endDate = "";
		keyword = "";
		chaxunitem = "-1";
		
	}
	
	/**
	 * Same fallback as getDefaultData, except that the area, keyword and query item come from
	 * extras first, and null or empty keyword and query item become "" and "-1".
	 */
	public void getIntentData(){
		isleaf = getIntent().getStringExtra("isleaf");
		kaoquid = getIntent().getStringExtra("kqid");
		kaoquname = getIntent().getStringExtra("kqname");
		keyword = getIntent().getStringExtra("keyword");
		chaxunitem = getIntent().getStringExtra("chaxunitem");
		
		if(kaoquid == null || kaoquid.equalsIgnoreCase("")){
			isleaf = MyToos.getSavedDefaultAreaLeaf(this);
			kaoquid = MyToos.getSavedDefaultAreaId(this);
			kaoquname = MyToos.getSavedDefaultAreaName(this);
		}
		beginDate = "";
		endDate = "";
		if(keyword == null || keyword.length()==0){
			keyword = "";
		}
		if(chaxunitem == null || chaxunitem.length() == 0){
			chaxunitem = "-1";
		}
		
	}
	
	public void init(){
		pageIndex = 1;
		myview = (LinearLayout)findViewById(R.id.mylayout);
		Button fhbutton = (Button)findViewById(R.id.back);
		fhbutton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		Button selectcondition = (Button)findViewById(R.id.chosecondition);
		selectcondition.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent it = new Intent(TongJiKDList.this,KDConditionSelection.class);
				it.putExtra("type", 0);
				startActivityForResult(it, 0);
				// Set after launching so that the onResume that follows the return does not load;
				// onActivityResult starts the load instead.
				isresult = true;
			}
		});
		
		if(tag==TAG_DEFATLT){
			getDefaultData();
		}else{
			getIntentData();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loads page 1 on first display and on every later resume, unless a condition result is
		// pending.
		if(!isresult && checkData()){
			asyncGetTJKDlist();
		}
	}

	public boolean onKeyDown(int Keycode,KeyEvent event){
		boolean b = false;
		if(Keycode == KeyEvent.KEYCODE_BACK){
			finish();
			b = true;
		}else{
			b = super.onKeyDown(Keycode, event);
		}
		return b;
	}
	
	/**
	 * Replaces whatever myview holds with a fresh ListView on each call, so a first-page load
	 * always starts a new list and adapter.
	 */
	public void setListView(){
		try {

			if(pdialog!=null){
				pdialog.cancel();
				pdialog.dismiss();
				pdialog = null;
			}
			lv = new ListView(this);
			myview.removeAllViews();
			LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			myview.addView(lv,param);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			foot = inflater.inflate(R.layout.listview_footer,null,false);
			foot.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					nowplace = lv.getFirstVisiblePosition();
					pageIndex +=1;
					asyncGemoreCityInfo();
				}
			});
			

			// A footer appears only when the first page came back full. With a page size of 20, 20
			// rows show it and 19 do not.
			if(source.size()>19){
				lv.addFooterView(foot);
			}
			sa = new TongJiKDAdapter(getApplicationContext(),source);
			lv.setCacheColorHint(0x00000000);
			lv.setVerticalScrollBarEnabled(false);
			Drawable line = getResources().getDrawable(R.drawable.line2);
			lv.setDivider(line);
			lv.setDividerHeight(1);
			lv.setAdapter(sa);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent it = new Intent(TongJiKDList.this,TongJiKDInfo.class);
					it.putExtra("info", source.get(position));
					startActivity(it);
				}
			});
			// Restores nowplace, which asyncGetTJKDlist does not reset, so a reload can reopen at
			// the position of an earlier "load more".
			lv.setSelectionFromTop(nowplace, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showProDialog(final String mes){
		// The dialog is built on its own thread with its own Looper, which runs until the dialog
		// is dismissed; the caller waits until it shows. The pdialog field is cleared by whichever
		// of setListView or onPostExecute sees it first.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(TongJiKDList.this);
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
		thread.start();
		try {
			// Because onPreExecute waits here on the UI thread, pdialog is already assigned before
			// doInBackground starts and before onPostExecute checks it.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	public ArrayList<HashMap<String, Object>> getTJKDList(){
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String,Object>>();
		// Only keyword is URL-encoded; the area, dates and query item go into the query string as
		// they are.
		String url = "http://exam-api.example/KwglApi/kaodianSetting/Tongjilist?" +
				"&kaoqu=" + kaoquid +
				"&isLeaf=" + isleaf + 
				"&page=" + pageIndex + "&pagesize=20" +
				"&beginDate=" + beginDate + 
				"&endDate=" + endDate +
				"&keyword=" + URLEncoder.encode(keyword) +
				"&chaxunitem=" + chaxunitem;
		url = MyToos.tranUrl(this, url);
		System.out.println(url);

		
		try {
			//设置API对应的Url地址
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient= new DefaultHttpClient();
			HttpResponse response=httpclient.execute(httpPost);
			//获取返回的数据    
			HttpEntity entity = response.getEntity(); 
			String body = EntityUtils.toString(entity);
		
			final int status_code = response.getStatusLine().getStatusCode();

			if (status_code == HttpStatus.SC_OK) {

				JSONArray arr = new JSONArray();
				JSONObject json = new JSONObject(body);
				
				// errormes takes the server message even on success. The branches below overwrite
				// it for empty results.
				int error = json.getInt("errorCode");
				errormes = json.getString("errorMessage");
				if(error == 0){
					// Returns null for an empty result array and sets the "no data" message, which
					// asyncGemoreCityInfo reads as the end of paging. Otherwise the list is never
					// empty, because a non-empty array adds one map per element.
					if(json.getString("result").equalsIgnoreCase("[]")){
						errormes = "没有相关数据";
						newslist = null;
					}else{
						JSONArray jArr = json.getJSONArray("result");
						if(jArr.toString().equalsIgnoreCase("[]")){
							errormes = "没有相关数据";
							newslist = null;
						}else if(jArr!=null && jArr.length()>0){
							for(int i=0;i<jArr.length();i++){
								HashMap<String, Object> exam = new HashMap<String, Object>();
								// Each row keeps exactly these seven string fields. A missing key
								// throws, and the catch below turns the whole page into null.
								JSONObject jObj = jArr.getJSONObject(i);
								exam.put("shengshi", jObj.getString("shengshi"));
								exam.put("kaoqu", jObj.getString("kaoqu"));
								exam.put("kdmc", jObj.getString("kdmc"));
								exam.put("KsName", jObj.getString("KsName"));
								exam.put("KsBgDate", jObj.getString("KsBgDate"));
								exam.put("KsEdDate", jObj.getString("KsEdDate"));
								exam.put("kdry", jObj.getString("kdry"));
								newslist.add(exam);

							}
						}
					}
				}else{
					newslist = null;
				}
				
				
			}else {
				errormes = "获取考点统计表失败！";
				newslist = null;
			}
				

		}catch (Exception e) {
			System.out.println("get shagnbaolist error happened  ");
			errormes = "获取考点统计列表失败！";
			e.printStackTrace();
			newslist = null;
		}

		return newslist;
	}
	
	/**
	 * Truncates to strlength characters plus "..."; for example ("abcdef", 3) gives "abc...",
	 * while strings that are short enough come back unchanged.
	 */
	public static String cutStr(String str,int strlength){
		String temp = str;
		if(temp.length()>strlength){
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}
	
	public void asyncGetTJKDlist(){
		AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> mytask =new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>() {

			protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
				// Clearing isresult here is the only place where onResume regains the right to
				// reload.
				isresult = false;
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// On failure the current list stays as it is and only the error message is shown.
				if(result!=null && result.size()>0){
					source = result;
					setListView();
				}else{
					Toast.makeText(TongJiKDList.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected void onPreExecute() {
				showProDialog("请稍后...");
				// Runs on the UI thread before doInBackground reads pageIndex, so every first-page
				// load asks for page 1 even after earlier paging.
				pageIndex = 1;
			}

			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return getTJKDList();
			}
		};
		mytask.execute();
	}
	
	public void asyncGemoreCityInfo(){
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// Appends the rows to the same source list the adapter holds, so
				// notifyDataSetChanged is enough without rebuilding the list.
				if(result!=null && result.size()>0){
					source.addAll(result);
					sa.notifyDataSetChanged();
					lv.setSelectionFromTop(nowplace, 0);
				}else{
					if(pdialog!=null){
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					// An empty page ends paging by removing the footer. Any other error undoes the
					// increment made by the footer click, so that page is requested again: for
					// example, a failed page 3 leaves pageIndex at 2, and the next click asks for
					// 3.
					if(errormes.equalsIgnoreCase("没有相关数据")){
						Toast.makeText(TongJiKDList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
						lv.removeFooterView(foot);
					}else{
						Toast.makeText(TongJiKDList.this, errormes, Toast.LENGTH_SHORT).show();
						pageIndex = pageIndex-1;
					}
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取考点统计列表...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				
				return getTJKDList();
			}
		};
		mytask.execute();
	}
	
	
	/**
	 * Makes two blocking requests in a row on the calling thread: the root of the area tree, then
	 * the statistics for its first node. It returns null on an empty tree, a non-200 status or any
	 * exception, with errormes set.
	 */
	public ArrayList<HashMap<String, Object>> getBaseData(){
		ArrayList<HashMap<String, Object>> list = null;
		String url = CityBaseUrl;
		url = MyToos.tranUrl(this, url);
		System.out.println(url);

		
		try {
			//设置API对应的Url地址
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient= new DefaultHttpClient();
			HttpResponse response=httpclient.execute(httpPost);
			//获取返回的数据    
			HttpEntity entity = response.getEntity(); 
			String body = EntityUtils.toString(entity);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if(body.equalsIgnoreCase("[]")){
					errormes = "没有相关数据";
				}else{
					JSONArray arr = new JSONArray(body);
					JSONObject obj = arr.getJSONObject(0);
					// The boolean leaf flag is stored as the string "true" or "false", because
					// getTJKDList sends it in the isLeaf parameter.
					isleaf = obj.getBoolean("leaf")	? "true" : "false";
					kaoquid = obj.getString("id");
					kaoquname = obj.getString("text");
					list = getTJKDList();
				}			
			}
			else{
				errormes = "获取考区失败！";
			}
				

		}catch (Exception e) {
			System.out.println("get citylist error happened  ");
			errormes = "获取考区列表失败！";
			e.printStackTrace();
		}
		
		return list;
	}
	
}
