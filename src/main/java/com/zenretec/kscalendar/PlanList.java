/*
 * Lists plans fetched page by page from a server, using the query string passed in the Intent as
 * param. onCreate posts message 0 to myhandler, which calls asyncGetPlanList; getPlanList fetches
 * and parses a page on a worker thread, and a non-empty first result replaces the static source
 * list before setListView builds the list view over it. The footer loads the next page and appends
 * it to source, and tapping a row opens PlanCarMapRoute with that row's data. pageIndex, source,
 * pdialog and errormes are shared between these steps, and errormes is written in the background
 * and read back on the main thread.
 */
package com.zenretec.kscalendar;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.content.DialogInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.PlanCarMapRoute;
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

public class PlanList extends MyActivity {
	private Handler myhandler;
	/**
	 * Page last requested; starts at 1 and grows by one on each footer click without being reset,
	 * so a later asyncGetPlanList call fetches the current page rather than page 1.
	 */
	private int pageIndex = 1;
	private SimpleAdapter sa;
	/**
	 * Static, so rows are shared by every instance of this activity. The adapter holds this list
	 * object, so footer pages must be added to it, not assigned over it, for notifyDataSetChanged
	 * to show them.
	 */
	public static ArrayList<HashMap<String, Object>> source;
	private LinearLayout myview;
	private ListView lv;
	/**
	 * First visible row, saved before a page load and restored after the list is rebuilt or
	 * extended.
	 */
	private int nowplace = 0;
	private ProgressDialog pdialog;
	/**
	 * Reason for the last empty result, set by getPlanList and shown as a toast by
	 * asyncGetPlanList.
	 */
	private String errormes = "";
	private boolean isfirst = true;
	private String param;
	private String examid;
	private String planName;

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.planlist);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("计划列表");
		param = getIntent().getStringExtra("param");
		System.out.println("参数：" + param);
		examid = getIntent().getStringExtra("examid");
		planName = getIntent().getStringExtra("planName");
		// init must run first, because it creates the myhandler used just below.
		init();
		Message mes = new Message();
		mes.what = 0;
		// Going through the handler queues the first load, so it runs on a later turn of the main
		// loop after onCreate returns.
		myhandler.sendMessage(mes);
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		myhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {// 跟据不同的消息进行不同的处理
				switch (msg.what) {
				case 0:
					asyncGetPlanList(true);
					break;
				}

			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// 设置listview的值
	public void setListView() {
		// Each call builds a new ListView and removes the old one from myview, so the footer,
		// adapter and listeners are all created again.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, params);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View foot = inflater.inflate(
				R.layout.listview_footer, null, false);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pageIndex is advanced before the fetch, so the next page is requested; it stays
				// advanced even when that page turns out empty.
				nowplace = lv.getFirstVisiblePosition();
				pageIndex += 1;
				showProDialog("正在计划列表...");
				new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
					// 取下一页数据
					protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
						return getPlanList(pageIndex);
					}

					protected void onPostExecute(ArrayList<HashMap<String, Object>> morenews) {
				// A null or empty page removes the footer, so no further pages can be asked for
				// from this list.
				if (morenews != null && morenews.size() > 0) {
					source.addAll(morenews);

					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					// 更新数据
					sa.notifyDataSetChanged();
					lv.setSelectionFromTop(nowplace, 0);
				} else {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					Toast.makeText(PlanList.this, "没有更多数据！",
							Toast.LENGTH_SHORT).show();
					lv.removeFooterView(foot);
				}
					}
				}.execute();
			}
		});
		// The footer is shown only when more than 9 rows are loaded: a first page of 10 rows gets
		// it, one of 9 does not.
		if (source.size() > 9) {
			lv.addFooterView(foot);
		}

		// Keys match views by position, sourcecompany to R.id.sourcecompany through backstatus to
		// R.id.backstatus; getPlanList puts all six keys in every row.
		sa = new SimpleAdapter(this, source, R.layout.planlistitem,
				new String[] { "sourcecompany", "destcompany", "shiproute",
						"status", "backshiproute", "backstatus" }, new int[] {
						R.id.sourcecompany, R.id.destcompany, R.id.shiproute,
						R.id.status, R.id.backshiproute, R.id.backstatus });

		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 调用详细内容
				if (!checkNetworkInfo(PlanList.this))
					return;
				Intent rout = new Intent(PlanList.this, PlanCarMapRoute.class);
				rout.putExtra("gpsnum", source.get(position).get("device")
						.toString());
				System.out.println("devid:"
						+ source.get(position).get("device").toString());
				rout.putExtra("planname", planName);
				// The two company names are joined by a dash, e.g. A and B give A-B.
				rout.putExtra("source_dest",
						source.get(position).get("sourcecompany").toString()
								+ "-"
								+ source.get(position).get("destcompany")
										.toString());
				rout.putExtra("planid", source.get(position).get("id")
						.toString());
				startActivity(rout);
			}
		});
		lv.setSelectionFromTop(nowplace, 0);
	}
	/**
	 * The caller blocks on the latch until show() has run on the new thread, so pdialog is
	 * assigned once this returns. That thread keeps its looper running until the dismiss listener
	 * quits it.
	 */
	public void showProDialog(final String mes) {
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(PlanList.this);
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
				// Counted down before loop(), which blocks; counting down after it would not
				// release the caller until the dialog was dismissed.
				shown.countDown();
				Looper.loop();
			}
		});
		t.start();
		try {
			// An interruption only prints the trace and returns, possibly before the dialog
			// exists.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	// 异步取计划列表信息,所有调用都用此方法
	public void asyncGetPlanList(final boolean isShow) {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (result == null || result.size() <= 0) {
					if (isShow) {
						if (pdialog != null) {
							pdialog.cancel();
							pdialog.dismiss();
							pdialog = null;
						}
						Toast.makeText(PlanList.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
				} else { 
					// Replacing source drops rows appended from earlier pages, and setListView
					// binds a new adapter to the new list.
					source = result;
					setListView();
					if (isShow) {
						if (pdialog != null) {
							pdialog.cancel();
							pdialog.dismiss();
							pdialog = null;
						}
					}
				}
			}
			@Override
			protected void onPreExecute() {
				// 任务启动，显示对话框
				if (isShow) {
					showProDialog("正在获取计划列表请稍后...");
				}
			}
			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				// 在后台执行,主要是执行具体的网络访问
				ArrayList<HashMap<String, Object>> data;
				data = getPlanList(pageIndex);
				return data;
			}
		};
		mytask.execute();
	}
	// 取计划列表
	// ArrayList<HashMap<String, Object>>类型，这样可以在哈希中加新信息
	public ArrayList<HashMap<String, Object>> getPlanList(int index) {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		// 取json数据
		try{
			// Parameters go in the query string of the POST, e.g. param a=1 and index 2 give
			// planlist?a=1&page=2 after Login.newurl.
			HttpPost httpPost = new HttpPost(Login.newurl + "planlist?" + param + "&page=" + index);
			HttpClient httpclient = AppList.getNewHttpClient();
			// Stored cookies are copied into this new client's cookie store so they are sent with
			// the request; the cast requires an AbstractHttpClient, and a failed cast falls to the
			// catch below.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse re = httpclient.execute(httpPost); // 取得HttpResponse
			HttpEntity entity = re.getEntity();// 取得回复的信息
			String str = EntityUtils.toString(entity);
			int status_code = re.getStatusLine().getStatusCode();
			if (status_code == 200) {
				System.out.println("路线列表re：" + re.getStatusLine().getStatusCode()
						+ "  " + str);
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				// errorMessage is read before errorCode is checked, so a nonzero code leaves the
				// server's text in errormes for the toast.
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// An empty result is caught by its text [], both as the raw field and after
					// parsing as an array, and reported as no data with an empty list.
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						return newslist;
					}
					jArr = jb.getJSONArray("result");
					if(jArr.toString().equalsIgnoreCase("[]"))
					{
						errormes = "没有相关数据";
						return newslist;
					}
					if (jArr != null && jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> exam = new HashMap<String, Object>();
							JSONObject jObj = jArr.getJSONObject(i);
							exam.put("id", jObj.getString("id"));
							exam.put("device", jObj.getString("device"));
							exam.put("car", jObj.getString("car"));
							exam.put("sourcecompany",jObj.getString("sourcecompany"));
							exam.put("destcompany", jObj.getString("destcompany"));
							exam.put("shiproute", jObj.getString("shiproute"));
							exam.put("status", jObj.getString("status"));
							// back is a JSON string parsed again as its own object for the return
							// leg's route and status. A missing field throws, and the catch then
							// returns the rows parsed before it.
							JSONObject jObj1 = new JSONObject(jObj.getString("back"));
							exam.put("backshiproute",jObj1.getString("shiproute"));
							exam.put("backstatus", jObj1.getString("status"));
							newslist.add(exam);
						}
						return newslist;
					} else {
						return newslist;
					}
				} else {
					return newslist;
				}
			} else {
				errormes = "获取计划列表失败！";
				return newslist;
			}
		}
		catch (Exception e) {
			System.out.println("get planlist error happened  ");
			errormes = "获取计划列表失败！";
			e.printStackTrace();
		}

		return newslist;
	}
	// 得到n天前的几小时几分钟
	public static String conuntTime(String time) {
		String timestr = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Long gettime = null;
		try {
			gettime = sdf.parse(time).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Long l = System.currentTimeMillis() / 1000 - gettime;
		if (l > 0) {
			l = l / 60;
			if (l > 60) {
				l = l / 60;
				if (l > 24) {
					l = l / 24;
					// Past 30 days, days are divided by 31 for months, and past 11 months, months
					// by 12 for years: 400 days gives 12 months, then 1 year.
					if (l > 30) {
						l = l / 31;
						if (l > 11) {
							timestr = l / 12 + "年前";
						} else {
							timestr = l + "个月前";
						}
					} else {
						timestr = l + "天前";
					}
				} else {
					timestr = l + "小时前";
				}
			} else {
				timestr = l + "分钟前";
			}
		}
		return timestr;
	}
	/**
	 * Keeps the first strlength characters and appends ... only when the string is longer, e.g.
	 * abcdef with 4 gives abcd...; shorter or equal strings come back unchanged.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength)
			temp = str.substring(0, strlength) + "...";
		return temp;
	}
	// 更新本地新闻
	public void UpdateLocalNews(ArrayList<HashMap<String, Object>> data) {
		if (data != null && data.size() > 0) {
			DataBase db = new DataBase(getApplicationContext());
			db.open();
			db.deleteNLAll();
			System.out.println("存储新闻信息");
			for (int i = 0; i < data.size(); i++) {
				db.insertNL(data.get(i));
			}
			db.close();
		}
	}
	// 取本地新闻
	public ArrayList<HashMap<String, Object>> getLocalNews() {
		// The database is opened only for this query and closed before the rows are returned.
		DataBase db = new DataBase(getApplicationContext());
		db.open();
		ArrayList<HashMap<String, Object>> data = db.queryNLALLData();
		db.close();
		return data;
	}
}
