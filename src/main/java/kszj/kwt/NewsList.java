/*
 * Shows a paged list of notices fetched over HTTP, switching between two feeds, admin (isadmin=1)
 * and area (isadmin=0), each with its own rows, page number and scroll position. The main path is
 * asyncGetNewsXList: its background step calls getNewsList to turn the JSON reply into row maps,
 * and its completion step appends them to the active feed and rebuilds the XListView through
 * setXListView. Searching filters the loaded rows of the active feed by title on the device, since
 * the keywords never reach the request URL. Tapping a row stores the chosen list in the static
 * source field and starts NewsFlipper with the row id as index. setListView and asyncGetNewsList
 * form a second path with one list and a tap-to-load footer.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.list.custom.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kszj.tools.DataBase;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsList extends MyActivity implements XListView.IXListViewListener{
	
	/**
	 * Static so the detail screen can reach the list; it is assigned just before NewsFlipper
	 * starts, so the "newsindex" extra points into it.
	 */
	public static ArrayList<HashMap<String, Object>> source=null;
	private ListView lv;
	private EditText keywordsedittex;
	private Handler myhandler;	
	/**
	 * Page counter for the setListView/asyncGetNewsList path only; the XListView path uses
	 * adminindexpage and diquindexpage instead.
	 */
	private int pageIndex=1;
	/**
	 * First visible row saved before a footer load, so the list can scroll back to it after the
	 * new rows are added.
	 */
	private int nowplace=0;
	private ProgressDialog pdialog;
	private SimpleAdapter sa;
	private View foot;
	/**
	 * Rows of each feed built up page by page: each successful fetch appends here, and onRefresh
	 * swaps in a new empty list.
	 */
	private ArrayList<HashMap<String, Object>> adminsource=new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> diqusource=new ArrayList<HashMap<String, Object>>();
	/**
	 * Set by getNewsList to the server's message or a local failure text, then shown in a toast
	 * when a fetch returns no rows.
	 */
	private String errormes="";
	/**
	 * A page with exactly this many rows (20) counts as full, which is the test for offering
	 * another page.
	 */
	private int pageSize=20;
	private String keywords="";//初始化查询关键字	
	private boolean isSearchBarShow=false;//搜索控件是否已显示
	private Button canclebt;
	private XListView listView;
	private boolean issearch=false;//是否正在搜索中
	private boolean isfirst=true;//是否是第一次
	private boolean isadminnews=false;//是 表示是管理员公告
	/**
	 * True only when the last page in the footer path was full, so the load-more footer is added
	 * only then.
	 */
	private boolean isshowmore=true;
	private boolean ischange=false;//是 表示点击了管理员公告和地区公告之间的切换按钮
	/**
	 * Filtered rows of the active feed; null when that feed had no rows to filter.
	 */
	private ArrayList<HashMap<String, Object>> searchsource;//搜索结果
	private int adminplace=0;//管理员公告位置，和diquplace对应
	private int diquplace=0;
	private int adminindexpage=1;//管理员公告当前查看的列表页数
	private int diquindexpage=1;
	
	@Override
    public void onCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.newslist);
		
		init();		
		initListView();
		// isadminnews starts false, so the first request loads page 1 of the area feed.
		asyncGetNewsXList(diquindexpage);
    }

	/***
	 * 初始化控件
	 */
	public void init() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});
		
		myhandler = new Handler() {
		
		        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                	asyncGetNewsList(true);                
                break;
            }
            super.handleMessage(msg);
        }

		};
		
		//初始化搜索控件
		keywordsedittex = (EditText) findViewById(R.id.searchwordsfield);
		// Both the keyboard's search action and the search button read the trimmed text and
		// filter; returning false lets the editor's default handling go on.
		keywordsedittex.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	try{
					// Wrapped in try because getCurrentFocus() can return null, and the
					// NullPointerException would otherwise escape the listener.
					InputMethodManager imm = (InputMethodManager) getSystemService(  
					        Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(getCurrentFocus()  
					                .getWindowToken(),  
					                InputMethodManager.HIDE_NOT_ALWAYS);  
			    	}catch(Exception ex){
			    		ex.printStackTrace();
			    	}
			    	issearch=true;
			    	keywords=keywordsedittex.getText().toString().trim();
			    	searchNews(keywords);
			    
			    }
			    return false;
				}
		});
		keywordsedittex.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is visible exactly when the field holds text, including
				// whitespace-only text.
				int num = keywordsedittex.getText().toString().length();
				if(num==0)
				{
					canclebt.setVisibility(View.GONE);
				}else{
					canclebt.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		canclebt=(Button) findViewById(R.id.searchbarcleartext);
		Button searchbt=(Button) findViewById(R.id.searchbarbt);
		
		canclebt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing passes an empty keyword, so searchNews sets issearch false and shows
				// the whole active feed again.
				keywordsedittex.setText("");
				keywords="";//初始化查询关键字	
				issearch=false;
				try{
					InputMethodManager imm = (InputMethodManager) getSystemService(  
					        Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(getCurrentFocus()  
					                .getWindowToken(),  
					                InputMethodManager.HIDE_NOT_ALWAYS);  
			    	}catch(Exception ex){
			    		ex.printStackTrace();
			    	}
				searchNews(keywords);
			}
		});
		
		searchbt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					InputMethodManager imm = (InputMethodManager) getSystemService(  
					        Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(getCurrentFocus()  
					                .getWindowToken(),  
					                InputMethodManager.HIDE_NOT_ALWAYS);  
			    	}catch(Exception ex){
			    		ex.printStackTrace();
			    	}
				keywords=keywordsedittex.getText().toString().trim();
				issearch=true;
				searchNews(keywords);
			}
		});

		canclebt.setVisibility(View.GONE);//初始化时候 隐藏
		final Button adminnews=(Button) findViewById(R.id.adminnews);
		adminnews.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try{
					InputMethodManager imm = (InputMethodManager) getSystemService(  
					        Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(getCurrentFocus()  
					                .getWindowToken(),  
					                InputMethodManager.HIDE_NOT_ALWAYS);  
			    	}catch(Exception ex){
			    		ex.printStackTrace();
			    	}
				// Tells setXListView to rerun the current keyword filter on the newly chosen feed
				// rather than redraw directly.
				ischange=true;
				// The button label names the feed you would switch to. The new feed is fetched
				// only if it holds no rows; otherwise its stored rows and page number are reused.
				if(isadminnews){
					isadminnews=false;
					adminnews.setText("管理员公告");
					if(diqusource==null||diqusource.size()==0){
						asyncGetNewsXList(diquindexpage);
					}else{
						setXListView();
					}
				}else{
					isadminnews=true;
					adminnews.setText("地区公告");
					if(adminsource==null||adminsource.size()==0){
						asyncGetNewsXList(adminindexpage);
					}else{
						setXListView();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always finishes the screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces whatever is inside mylayout with a new ListView bound to source, so every call
	 * rebuilds the view and resets its listeners.
	 */
	public void setListView(){
		lv=new ListView(this);
		
		LinearLayout myview=(LinearLayout) findViewById(R.id.mylayout);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		myview.addView(lv, params);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 得到加载view
		final View foot = inflater.inflate(R.layout.listview_footer, null, false);
		// 为加载更多绑定监听器
		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The next page is fetched inside the click handler, so getNewsList runs on the UI
				// thread here, and the rows are appended to source.
				nowplace=lv.getFirstVisiblePosition();
				pageIndex=pageIndex+1;
				
				showProDialog("正在获取新闻...");
				
				ArrayList<HashMap<String, Object>> morenews=new ArrayList<HashMap<String, Object>>();
				morenews=getNewsList(pageIndex,pageSize,keywords);
				if(morenews!=null&&morenews.size()>0){
					source.addAll(morenews);
					if((pdialog!=null)){
						pdialog.cancel();
						pdialog.dismiss();	
						pdialog=null;
					}
					sa.notifyDataSetChanged();
					lv.setSelectionFromTop(nowplace, 0);
				}else{
					if((pdialog!=null)){
						pdialog.cancel();
						pdialog.dismiss();	
						pdialog=null;
					}
					 Toast.makeText(NewsList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
					 // An empty page means no more data, so the footer is removed and cannot be
					 // tapped again.
					 lv.removeFooterView(foot);
				}

			}
		});
		
		try {
			// A null source gives a null adapter, so the list shows nothing.
			if (source != null) {
				if(isshowmore)
				{
					lv.addFooterView(foot);
				}
				
				sa = new SimpleAdapter(this, source, R.layout.childapp5, new String[] { "shortTitle","when"},
						new int[] { R.id.childname,R.id.childname2 });
			} else {
				sa = null;
			}
			lv.setCacheColorHint(0);
			lv.setVerticalScrollBarEnabled(false);
			
			lv.setAdapter(sa);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (checkNetworkInfo(NewsList.this))// 检测是否网络是否可用
					{
						// Rows whose id field reads "-1" do not open the detail screen.
						if(!source.get((int) arg3).get("id").toString().equalsIgnoreCase("-1")){
						Intent it = new Intent(NewsList.this,
								NewsFlipper.class);
						it.putExtra("newsindex", (int) arg3);							
						startActivity(it);
						}
					} 
					
				}
			});

			// Restores the saved scroll position after the adapter is replaced.
			lv.setSelectionFromTop(nowplace, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showProDialog(final String mes){
		// Posts to the UI thread so it can be called from any thread. Each call creates a new
		// dialog and overwrites pdialog, which the completion handlers later dismiss and set to
		// null.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				pdialog =new ProgressDialog(NewsList.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
			}			
		});
	}
	
	/**
	 * 异步获取公告列表
	 * 
	 * @param isShow
	 */
	public void asyncGetNewsList(final boolean isShow) {

		// Unlike asyncGetNewsXList, this replaces source with the result instead of appending. It
		// marks the list full when the page has pageSize rows: 20 rows show the footer, 13 rows
		// hide it.
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {

				if ((pdialog != null)) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}

				if (result != null && result.size() > 0) {

					source = result;
					if(result.size()<pageSize)
					{
						isshowmore=false;
					}else{
						isshowmore=true;
					}
					setListView();//调整为自定义布局
					
					if (isShow && (pdialog != null)) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
				} else {
					// No rows: the list is rebuilt empty and errormes from getNewsList is shown.
					isshowmore=false;
					source=null;
					setListView();
					Toast.makeText(NewsList.this, errormes, Toast.LENGTH_SHORT)
							.show();
				}
			}

			protected void onPreExecute() {

				if (isShow)// 显示提示
				{
					showProDialog("正在获取公告列表请稍后...");
				}
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {

				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

				// Reads pageIndex and keywords when the background step runs, not when the task
				// was created.
				data = getNewsList(pageIndex, pageSize,keywords);
				return data;
			}
		};

		mytask.execute();

	}

	/**
	 * 获取公告信息 返回ArrayList<HashMap<String,Object>> 新闻列表 page:新闻页数 pageSize；要从服务器获取新闻的条数 keywords：搜索关键字
	 */
	public ArrayList<HashMap<String, Object>> getNewsList(int page, int pageSize,// 获取公告列表
																			// pageSize要获取公告的条数
			String keywords) {// 用于搜索查询

		// Always returns a non-null list, empty on any failure, with errormes explaining why. If
		// an exception is thrown partway through the loop, the rows parsed before it are still
		// returned by the final return.
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		try {

			// 向服务器请求公告列表
			//参数  isadmin=1 管理员公告  isadmin=0 地区公告
			
			String url = "http://sh.scpta.gov.cn/commonmng/noticelist/newslist?"
					+ "page="
					+ page
					+ "&pagesize="
					+ pageSize
					+"&isadmin="+(isadminnews?1:0)
					+"&areaid="+MyToos.getUserAreaId(NewsList.this);
			
			System.out.println(url);
			//把cookie存入请求头
			HttpPost httpPost = new HttpPost(url);
			HttpClient httpclient = AppList.getNewHttpClient();
			// Copies the app-wide cookies into this client's cookie store so the request carries
			// them; the cast assumes the client is an AbstractHttpClient.
			for(int i=0;i<KWTApp.cookies.size();i++)
			{
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked, so a non-200 reply is still consumed.
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine()
			
			.getStatusCode();
			
			if (status_code == 200) {
				System.out.println("公告列表re：" + status_code + "  "
						+ str);
				
				JSONArray ja = new JSONArray();
				JSONObject jb = new JSONObject(str);

				// errormes takes the server's message even on success; with a nonzero errorCode
				// that message is what the toast later shows.
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {// 解析json报文

					// The "[]" checks treat an empty result array as "no data" and set a local
					// message instead of the server's.
					if (!jb.getString("result").equalsIgnoreCase("[]")) {
						JSONArray jArr = jb.getJSONArray("result");

						if (!jArr.toString().equalsIgnoreCase("[]")) {

							if (jArr != null && jArr.length() > 0) {

								for (int i = 0; i < jArr.length(); i++) {

									HashMap<String, Object> exam = new HashMap<String, Object>();

									JSONObject jObj = jArr.getJSONObject(i);

									// Any missing or mistyped field throws a JSONException, which
									// ends parsing in the catch block below.
									exam.put("id", jObj.getInt("id"));
									exam.put("title", jObj.getString("title"));
									exam.put("isadmin", jObj.getBoolean("isadmin"));
									exam.put("ispic", jObj.getInt("ispic"));
									exam.put("picpath",jObj.getString("picpath"));
									exam.put("adddate",jObj.getString("adddate"));
									exam.put("addUserName",jObj.getString("addUserName"));
									exam.put("comment",jObj.getInt("comment"));
									exam.put("commentAudit", jObj.getInt("commentAudit"));
									
									// "when" and "shortTitle" are the two keys the adapters
									// display; the other keys stay in the map for the detail
									// screen.
									exam.put("when", 
											conuntTime(jObj.getString("adddate")));
									exam.put("shortTitle", 
											cutStr(jObj.getString("title"),20));
									newslist.add(exam);
								}

								return newslist;
							} else {
								return newslist;
							}

						} else {
							errormes = "没有相关数据";
							return newslist;
						}
					} else {
						errormes = "没有相关数据";
						return newslist;
					}
				} else {

					return newslist;
				}

			} else {
				errormes = "获取公告信息失败！";

				 return newslist;
			}

		} catch (Exception e) {
			System.out.println("get planpoints error happened  ");
			errormes = "获取信息信息失败！";
			e.printStackTrace();
		}
		return newslist;
	}

	/***
	 * 计算发布时间与当前时间相差
	 * 
	 * @param time
	 *            发布时间
	 * @Return 返回 相差时间或具体年月
	 */
	public static String conuntTime(String time) {

		// Returns "" when the date does not parse or is not in the past. Each unit is reached by
		// integer division and chosen only when the previous unit passes its limit. Traces: 90
		// minutes → 5400 s → 90 min → 1 hour; exactly 60 minutes stays "60" minutes; 72 hours → 3
		// days; 45 days → 45/31 = 1 month; 400 days → 12 months → 12/12 = 1 year.
		SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		Long adddate;
		Long timehuawei = null;

		try {
			java.util.Date d = sdr.parse(time);// 开始日期
			adddate = d.getTime() / 1000;
			timehuawei = Long.valueOf(adddate);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}

		long timeyuan = System.currentTimeMillis() / 1000;
		long endtime;// 以秒的形式体现

		String timestr = "";
		endtime = timeyuan - timehuawei;

		if (endtime > 0) {
			// 如果是大于1天的 就不要显示小时和分钟
			endtime = Math.abs(endtime / 60);// 以分钟的形式体现
			if (endtime > 60) {
				endtime = Math.abs(endtime / 60);

				if (endtime > 24) {
					endtime = Math.abs(endtime / 24);
					if (endtime > 30) {
						endtime = Math.abs(endtime / 31 );
						if (endtime > 11) {
							timestr = String.valueOf(Math.abs(endtime / 12) ) + "年前";
						} else {
							timestr = String.valueOf(endtime) + "个月前";
						}

					} else {
						timestr = String.valueOf(endtime) + "天前";
					}

				} else {
					timestr = String.valueOf(endtime) + "小时前";
				}
			} else {
				timestr = String.valueOf(endtime) + "分钟前";
			}
		}

		return timestr;
	}

	/**
	 * 截断字符串
	 * 
	 * @param str 要被截取的字符串
	 * @param strlength 要截取的长度
	 * @return
	 */
	public static String cutStr(String str, int strlength) {

		// Titles longer than strlength keep their first strlength chars plus "...": a 25-char
		// title with 20 becomes 23 chars. A null str throws.
		String temp = str;
		
		if(temp.length()>strlength)
		{
			temp= str.substring(0,strlength)+"...";
		}	
		return temp;
	}
	
	/**
	 * 更新本地新闻信息
	 * 
	 * @param data
	 *            新闻列表
	 */
	public void UpdateLocalNews(ArrayList<HashMap<String, Object>> data) {
		// Replaces the whole stored notice table: every row is deleted, then each item is
		// inserted. Null or empty data leaves the store untouched.
		if (data != null && data.size() > 0) {
			DataBase db = new DataBase(this.getApplicationContext());
			db.open();
			
			db.deleteNLAll();
			
			System.out.println("存储公告信息");
			for (int i = 0; i < data.size(); i++) {
				db.insertNL(data.get(i));
			}

			db.close();
		}
	}
	/**
	 * 获取本地新闻数据
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getLocalNews() {

		// Reads every stored notice row through DataBase and closes the connection before
		// returning.
		DataBase db = new DataBase(this.getApplicationContext());
		db.open();
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

			data = db.queryNLALLData();
		
		db.close();

		return data;
	}
	
	
	public void initListView()
	{
		listView=(XListView) findViewById(R.id.list);
	}
	
	/**
	 * Rebuilds the XListView from the active feed, or from searchsource while searching.
	 * Pull-to-load is offered only outside search and only when the feed holds at least pageSize
	 * rows.
	 */
	public void setXListView(){
		
		//在地区公告和管理员公告之间切换时候 按当前关键字重新筛选列表
		if(ischange)
		{
			ischange=false;
			searchNews(keywords);
		}else{
		
			listView.setDivider(this.getResources().getDrawable(
				R.drawable.line2));
		    listView.setDividerHeight(1);
			// The old adapter is detached first, so a search with no matches leaves the list
			// empty.
			listView.setAdapter(null);
			listView.setXListViewListener(this);
			//True 表示可以激活上拉加载更多
			if(issearch)//如果是搜索情况下不可见
			{
				listView.setPullLoadEnable(false);
			}else{

				listView.setPullLoadEnable(true);	
			}
					
			try {
				if(!issearch)//当不处于搜索列表情况~!
				{
					if(isadminnews)
					{		
						sa = new SimpleAdapter(this, adminsource,
								R.layout.childapp5, new String[] { "shortTitle","when"},
								new int[] { R.id.childname,R.id.childname2});
						
						// Counts all rows gathered for the feed: 20 or 40 rows (> 19) allow
						// another page, while 15 rows mean the last page was short.
						if (adminsource.size()>(pageSize-1)) {
							listView.setPullLoadEnable(true);	
						}else{
							listView.setPullLoadEnable(false);
						}
						
					}else{
										
					    sa = new SimpleAdapter(this, diqusource,
								R.layout.childapp5, new String[] { "shortTitle","when"},
								new int[] { R.id.childname,R.id.childname2});
					    
					    if (diqusource.size()>(pageSize-1)) {
							listView.setPullLoadEnable(true);
						}else{
							listView.setPullLoadEnable(false);
						}
					}
					
					listView.setAdapter(sa);
					
					// Jumps back to the row that was first visible when onLoadMore was triggered,
					// so appended pages do not reset the scroll.
					if(isadminnews)
					{
						listView.setSelectionFromTop(adminplace, 0);
					}else{
						listView.setSelectionFromTop(diquplace, 0);
					}
					
				}else{
					
					// With no matches the list stays empty, and pull-to-load remains off as set
					// above.
					if(searchsource==null||searchsource.size()==0)
					{
						listView.setAdapter(null);
					}else{
											
						sa = new SimpleAdapter(this, searchsource,
								R.layout.childapp5, new String[] { "shortTitle","when" },
								new int[] { R.id.childname,R.id.childname2});
						
						listView.setAdapter(sa);
						listView.setPullLoadEnable(false);
					}
					
				}
												
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					
						// Publishes the list that is on screen as source, so the index passed to
						// NewsFlipper refers to the same list.
						if(issearch)
						{
							source=searchsource;						
							Intent it = new Intent(NewsList.this,
									NewsFlipper.class);
							it.putExtra("newsindex", (int) id);							
							startActivity(it);						
						}else{
							if(isadminnews){
								source=adminsource;
								Intent it = new Intent(NewsList.this,
										NewsFlipper.class);
								it.putExtra("newsindex", (int) id);							
								startActivity(it);
							}else{
								source=diqusource;
								Intent it = new Intent(NewsList.this,
										NewsFlipper.class);
								it.putExtra("newsindex", (int) id);							
								startActivity(it);
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void onLoadMore() {
		// Moves the active feed to its next page and saves the scroll position; the fetched rows
		// are appended in asyncGetNewsXList.
		if(isadminnews)
		{
			adminindexpage++;
			adminplace=listView.getFirstVisiblePosition();
			asyncGetNewsXList(adminindexpage);
		}else{
			diquindexpage++;
			diquplace=listView.getFirstVisiblePosition();
			asyncGetNewsXList(diquindexpage);
		}	
	}

	@Override
	public void onRefresh() {
		// Resets the active feed to page 1 and position 0 and replaces its rows with a new list,
		// so the refreshed page is not appended to old rows.
		if(isadminnews)
		{
			adminindexpage=1;
			adminplace=0;
			adminsource=new ArrayList<HashMap<String,Object>>();
			asyncGetNewsXList(adminindexpage);
		}else{
			diquindexpage=1;
			diquplace=0;
			diqusource=new ArrayList<HashMap<String,Object>>();
			asyncGetNewsXList(diquindexpage);
		}		
	}
	
	/**
	 * Stops both the load-more and refresh indicators whichever one started, and stamps the
	 * refresh time using a 12-hour clock (hh).
	 */
	public void endUpData(){
		listView.stopLoadMore();
		listView.stopRefresh();
		listView.setRefreshTime(DateFormat.format("yyyy-MM-dd hh:mm:ss",new Date()).toString());
	}

	
	/**
	 * 异步获取公告列表
	 * 
	 * @param destpageindex 要获取的页数
	 */
	public void asyncGetNewsXList(final int destpageindex) {

		// Rows are added to whichever feed is active when the task finishes, read from isadminnews
		// at that moment.
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {

				if ((pdialog != null)) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				
				endUpData();
				
				if (result != null && result.size() > 0) {

					if(isadminnews)
					{
						adminsource.addAll(result);
					}else{
						diqusource.addAll(result);
					}
					setXListView();//调整为自定义布局
					
				} else {
					// An empty first page clears the list. Any empty page turns off pull-to-load
					// and shows errormes.
					if(destpageindex==1){
						listView.setAdapter(null);
					}
					listView.setPullLoadEnable(false);
					Toast.makeText(NewsList.this, errormes, Toast.LENGTH_SHORT)
							.show();
				}
			}

			protected void onPreExecute() {
				showProDialog("正在获取公告列表请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {

				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

				data = getNewsList(destpageindex, pageSize,keywords);
				return data;
			}
		};

		mytask.execute();

	}
	
	/**
	 * 程序内 部搜索条件设置
	 * @param keywordstr
	 */
	public void searchNews(String keywordstr){
		
		// An empty keyword leaves search mode. Otherwise the filter keeps, in order, the rows of
		// the active feed whose title contains the keyword, matching case exactly. The same row
		// maps are added rather than copies.
		if(keywordstr==null||keywordstr.length()==0)//如果关键字为null 则表示返回各地区列表
		{
			issearch=false;
			setXListView();
		}else{
		 
			searchsource=new ArrayList<HashMap<String,Object>>();
							
			if(isadminnews){
				if(adminsource==null||adminsource.size()==0)
				{
					searchsource=null;
				}else{
					for(int i=0;i<adminsource.size();i++)
					{
						if(adminsource.get(i).get("title").toString().contains(keywordstr))
							searchsource.add(adminsource.get(i));
					}
				}
			}else{
				if(diqusource==null||diqusource.size()==0)
				{
					searchsource=null;
				}else{
					for(int i=0;i<diqusource.size();i++)
					{
						if(diqusource.get(i).get("title").toString().contains(keywordstr))
							searchsource.add(diqusource.get(i));
					}
				}
			}
			setXListView();
		}

	}
}
