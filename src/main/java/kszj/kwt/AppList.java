/*
 * Shows the signed-in user's application menu, and turns scanned QR codes into pages opened in
 * WebPages_Scan. On start it parses the app list cached by MyToos and shows it at once, then asks
 * the server for a fresh copy in the background; with no cache it fetches from the server behind a
 * progress dialog. Each server request copies the cookies in KWTApp.cookies into a new HttpClient,
 * reads a JSON reply with errorCode, errorMessage and result, and saves errorMessage into errormes
 * for later toasts. The static applist is replaced whole by each successful load and read by the
 * list's click handlers.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.Zxing.Demo.CaptureActivity;
import com.zenretec.emergency.EmergencyList;
import com.zenretec.kaowu.personmanage.PersonManage;
import com.zenretec.kscalendar.KSCalendar;
import com.zenretec.kscalendar.TrackCarList;
import com.zenretec.phoneGroup.PhoneGroups;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.tools.App;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppList extends MyActivity {
	private ListView lv;
	private ApplistItemAdapter sa;
	/**
	 * Static, so every AppList instance shares one menu tree; each successful load replaces the
	 * whole list, and click handlers index into whatever list is current when the tap happens.
	 */
	public static ArrayList<App> applist;
	/**
	 * Assigned on the helper thread started by showProDialog and dismissed by the load tasks'
	 * onPostExecute.
	 */
	private ProgressDialog pdialog;
	/**
	 * Written by getListpost and getKSCalendar, including from background threads, and shown by
	 * asyncGetAppData when a load returns null.
	 */
	private String errormes;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// -1 is Activity.RESULT_OK and 1 is the request code the scan button passes to
		// startActivityForResult, so only successful scans are handled.
		if (resultCode == -1 && requestCode == 1) {
			try {
				String contents = intent.getStringExtra("SCAN_RESULT");
				// Text that is empty or not an http/https link is ignored, and no page opens.
				if (contents.length() > 0
						&& (contents.startsWith("http://") || contents
								.startsWith("https://"))) {

					// Both sides are lower-cased before contains(), so the match ignores case: a
					// link with "scancodeformobil.html?equipid=7" on the login server's host takes
					// this branch.
					String keyurl = "ScanCodeForMobil.html?EquipID";
					keyurl = keyurl.toLowerCase();
					if (contents.toLowerCase().contains(keyurl)
							&& isServerUrl(contents)) {
						String uid = MyToos.getUserId(this);
						String uname = MyToos.getUserShortName(this);
						String phone = MyToos.getUserMobilee(this);
						// Only the short name is URL-encoded, with the one-argument encode that
						// uses the platform default charset; the user id and phone are appended as
						// they are.
						contents = contents + "&CustomerID=" + uid
								+ "&CustomerName="
								+ URLEncoder.encode(uname) + "&Phone="
								+ phone;

						Intent it = new Intent(this, WebPages_Scan.class);
						it.putExtra("url", contents);
						startActivity(it);
					} else {
						// Links that fail either test, such as the same page on another host, are
						// passed through MyToos.tranUrl before being opened.
						contents = MyToos.tranUrl(this, contents);
						Intent it = new Intent(this, WebPages_Scan.class);
						it.putExtra("url", contents);
						startActivity(it);
					}
				}
			} catch (Exception e) {
				// A null intent or a missing SCAN_RESULT extra throws here and is swallowed, so
				// the scan is dropped with no message.
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * True only when both URIs parse and their hosts match ignoring case; a link with no host, or
	 * any parse exception, gives false.
	 */
	private static boolean isServerUrl(String url) {
		try {
			String host = new URI(url).getHost();
			String serverHost = new URI(Login.newurl).getHost();
			return host != null && host.equalsIgnoreCase(serverHost);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed (true is returned) after showing the exit prompt, so the default back
		// handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KaoWutong.showExit(this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onCreate() {
		// The layout must be set before init() and the loaders look up views by id.
		setContentView(R.layout.applist);
		init();
		asyncGetLocalAppData();
	}

	/**
	 * Request code 1 ties the scan result to the check in onActivityResult.
	 */
	public void init() {
		TextView scan = (TextView) findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppList.this, CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * Builds the grid menu from applist; when applist is null it sends the user back to Login and
	 * finishes this activity.
	 */
	public void initdata() {
		// 初始化gridview
		GridView gridview = (GridView) findViewById(R.id.gridview);
		getIntent();
		if (applist != null) {

			// 设置list内容
			ArrayList<HashMap<String, Object>> apps = new ArrayList<HashMap<String, Object>>();
			// Only 14 fixed names get a cell, each with its own icon; entries with any other name
			// produce no cell at all.
			for (int i = 0; i < applist.size(); i++) {
				App appu = applist.get(i);
				if (appu.getName().equalsIgnoreCase("考务协同")) {

					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.kwxt);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("考务管理")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.kwgl);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("系统管理")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.xtgl);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("公共管理")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.gggl);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("短信平台")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.dxpt);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("基地办公")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.jdgl);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("数据查询")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.zhcx);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("舆情监控")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.yqjk);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("网站导航")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.wzdh);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("后台管理")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.htgl);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("视频监控")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.spjk);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("人事通讯")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.rstx);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("位置管理")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.weiz);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				} else if (appu.getName().equalsIgnoreCase("计划安排")) {
					HashMap<String, Object> app = new HashMap<String, Object>();
					app.put("img", R.drawable.jihua);
					app.put("appname", appu.getName());
					app.put("url", appu.getUrl());
					app.put("id", appu.getId());
					apps.add(app);
				}
			}

			// A calendar entry is always appended last with id "-12"; the click handler recognises
			// that id and needs no url.
			HashMap<String, Object> appks = new HashMap<String, Object>();
			appks.put("img", R.drawable.kscx);
			appks.put("appname", "考试日历");
			appks.put("url", "");
			appks.put("id", "-12");
			apps.add(appks);

			// Only the "img" and "appname" keys are bound to views; "url" and "id" stay in the map
			// for the click handler.
			SimpleAdapter saImageItems = new SimpleAdapter(this, apps,
					R.layout.app, new String[] { "img", "appname" }, new int[] {
							R.id.img, R.id.name });
			gridview.setAdapter(saImageItems);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The id is read back as a string, so the calendar entry gives "-12" and opens
					// the calendar with type 0.
					String appid = ((HashMap) apps.get(position)).get("id")
							+ "";
					if (appid.equalsIgnoreCase("-12")) {
						asyncGetKSData(0);
					} else {
						String appname = ((HashMap) apps.get(position))
								.get("appname") + "";
						if (appname.equalsIgnoreCase("计划安排")) {
							asyncGetKSData(1);
						} else if (appname.equalsIgnoreCase("公共管理")) {
							Intent it = new Intent(AppList.this, NewsList.class);
							startActivity(it);
						} else if (appname.equalsIgnoreCase("网站导航")) {
							Intent intent = new Intent(AppList.this,
									WebIndex.class);
							intent.putExtra("appname", appname);
							intent.putExtra("isLoad", false);
							startActivity(intent);
						} else if (appname.equalsIgnoreCase("位置管理")) {
							Intent intent = new Intent(AppList.this,
									TrackCarList.class);
							startActivity(intent);
						} else {

							// Finds the App with the tapped id; Childapps opens only when that
							// entry has children, otherwise the tap does nothing.
							for (int i = 0; i < applist.size(); i++) {
								if (applist.get(i).getId()
										.equalsIgnoreCase(appid)) {

									ArrayList<App> appchildlist = applist
											.get(i).getChilds();
									System.out.println("进入子目录");
									if (appchildlist.size() > 0) {
										Intent intent = new Intent(
												AppList.this, Childapps.class);
										intent.putExtra("childapplist",
												appchildlist);
										intent.putExtra("appname", appname);
										startActivity(intent);
										break;
									}
								}
							}
						}
					}
				}
			});
		} else {
			// Reached when no app list has been loaded into the static field.
			Toast.makeText(getApplicationContext(), "获取应用列表失败，请重新登录！",
					Toast.LENGTH_SHORT).show();
			Intent itlogin = new Intent(getApplicationContext(), Login.class);
			startActivity(itlogin);
			finish();
		}
	}

	/**
	 * Opens KSCalendar with tag 0 for the exam calendar or 1 for the plan view; no data is fetched
	 * here.
	 */
	public void asyncGetKSData(int type) {
		Intent it = new Intent(AppList.this, KSCalendar.class);
		it.putExtra("tag", type);
		startActivity(it);
	}

	// 异步获取applist
	public void asyncGetAppData() {
		// Loads the list from the server with a progress dialog, showing errormes in a toast when
		// the load fails.
		AsyncTask<Void, Void, ArrayList<App>> getkstask = new AsyncTask<Void, Void, ArrayList<App>>() {
			@Override
			protected void onPostExecute(ArrayList<App> result) {
				// The dialog is cancelled whatever the outcome, but only if the helper thread has
				// already created it.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null) {
					applist = result;
					setListView();
				} else {
					Toast.makeText(getApplicationContext(), errormes,
							Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			protected ArrayList<App> doInBackground(Void... params) {
				ArrayList<App> applist = getListpost(false);
				return applist;
			}
		};
		// The dialog is requested before the task starts so it covers the network wait.
		showProDialog("正在获取应用列表请稍后...");
		getkstask.execute();
	}

	// 获取本地存储的applist
	public void asyncGetLocalAppData() {
		// Tries the cached JSON first so the menu appears without waiting for the network.
		AsyncTask<Void, Void, ArrayList<App>> getkstask = new AsyncTask<Void, Void, ArrayList<App>>() {
			@Override
			protected void onPostExecute(ArrayList<App> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null) {
					applist = result;
					setListView();
					// Cached data is shown first, then refreshed quietly from the server.
					asyncStoreAppData(); // 再异步获取一次
				} else {
					// A missing cache or a null parse result falls back to the server load with a
					// dialog and toasts.
					asyncGetAppData();
				}
			}

			@Override
			protected ArrayList<App> doInBackground(Void... params) {
				ArrayList<App> applist = null;
				String localstr = MyToos.getAppliststr(AppList.this);
				// Null and empty cache strings both count as no cache.
				if (localstr != null && localstr.length() != 0) {
					applist = getApps(localstr);
				}
				return applist;
			}
		};
		showProDialog("正在获取应用列表请稍后...");
		getkstask.execute();
	}

	// 异步从服务器获取更新applist
	public void asyncStoreAppData() {
		// Background refresh with no dialog and no toast.
		AsyncTask<Void, Void, ArrayList<App>> getkstask = new AsyncTask<Void, Void, ArrayList<App>>() {
			@Override
			protected void onPostExecute(ArrayList<App> result) {
				// A null or empty reply leaves the cached list on screen.
				if (result != null && result.size() != 0) {
					applist = result;
					setListView();
				}

			}

			@Override
			protected ArrayList<App> doInBackground(Void... params) {
				ArrayList<App> applist = getListpost(true);
				return applist;
			}
		};
		getkstask.execute();
	}

	/**
	 * Returns the day numbers the server marks for a month, or null when the HTTP status isn't 200
	 * or errorCode is non-zero.
	 */
	public List<Integer> getKSCalendar(int year, int month, int type) {
		System.out.println(year + "-" + month);
		List<Integer> days = new ArrayList<Integer>();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// month is zero-based: month 0 is sent as tranMonth(1) after the year and a dash.
			params.add(new BasicNameValuePair("date", year + "-"
					+ KSCalendar.tranMonth(month + 1)));

			String url = "";
			// Type 0 asks the login server's ExamDays endpoint; any other type posts to a fixed
			// external address.
			if (type == 0) {
				url = Login.newurl + "ExamDays?";
			} else {
				url = "https://calendar.example/api/calendardays";
			}

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpclient = getNewHttpClient();
			// Copies the shared session cookies into this client so the request carries the
			// logged-in session.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}

			HttpResponse response = httpclient.execute(httpPost);
			String str = EntityUtils.toString(response.getEntity());
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("考试日历" + status_code + "  " + str);
			if (status_code == 200) {
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				// Each element of the result array is read as an int; an empty array yields an
				// empty list, not null.
				if (error == 0) {
					jb.getString("result");
					jArr = jb.getJSONArray("result");
					if (jArr != null) {
						if (jArr.length() > 0)
							for (int i = 0; i < jArr.length(); i++) {
								days.add(jArr.getInt(i));
							}
					}
				} else {
					return null;
				}
			} else {
				errormes = status_code + "连接服务器失败";
				return null;
			}
		} catch (Exception e) {
			System.out.println("getkscalendar error happened  ");
			errormes = "获取考试日历出现异常";
			e.printStackTrace();
		}
		return days;
	}

	/**
	 * Creates and shows the dialog on a new thread that has its own Looper; Looper.loop() keeps
	 * that thread alive to handle the dialog's messages.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(AppList.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				// 设置ProgressDialog提示信息
				pdialog.setMessage(mes);
				// 设置ProgressDialog 的进度条是否不明确
				pdialog.setIndeterminate(false);
				// 设置ProgressDialog 是否可以按退回键取消
				pdialog.setCancelable(true);
				// 显示ProgressDialog
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	/**
	 * Returns null when errorCode is non-zero, when the parsed list is empty, or on any exception;
	 * otherwise the parsed list.
	 */
	public ArrayList<App> getListpost(boolean isbg) {
		ArrayList<App> applist = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("requestmobile", "true"));

			// requestmobile=true is built into params but never attached to the post, so the body
			// is empty and the server sees only the query string.
			HttpPost httpPost = new HttpPost(Login.newurl + "applist?req=TRUE");
			HttpClient httpclient = getNewHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// The body is parsed whatever the status code; a non-JSON error page throws and ends
			// in the catch block.
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println(status_code + "  " + str);
			JSONArray jArr = new JSONArray();
			JSONObject jb = new JSONObject(str);

			int error = jb.getInt("errorCode");
			errormes = jb.getString("errorMessage");
			if (error == 0) {
				String result = jb.getJSONArray("result").toString();
				// 保存applist
				MyToos.saveApplist(this, result);
				applist = getApps(result);
				System.out.println("获取apptlist");

				// An empty list is turned into null so callers treat it as a failure.
				if (applist != null && applist.size() > 0) {
					return applist;
				}
				return null;
			}
		} catch (Exception e) {
			System.out.println("postlist error happened  ");
			e.printStackTrace();
			// Replaces any server message stored earlier in this call.
			errormes = "获取应用列表失败！";
		}
		return applist;
	}

	// 根据json字符串获取应用列表
	public ArrayList<App> getApps(String str) {
		// Parses a JSON array of apps, calling itself on each entry's "childs" string, so the tree
		// can nest to any depth; "[]" gives an empty list.
		ArrayList<App> applist = new ArrayList<App>();
		try {
			JSONArray jArr = new JSONArray(str);
			if (jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					App app = new App();
					JSONObject jObj = jArr.getJSONObject(i);
					app.setId(jObj.getString("id"));
					app.setName(jObj.getString("name"));
					//如果是试卷清点
					if (jObj.getString("tag").equalsIgnoreCase("SJ_TagMng")) {
						// Besides building the App, tags SJ_TagMng and zkzxinxi register the entry
						// as an offline app for the current user, and SJ_TagMng also records the
						// flag from saveHasShijuanQingdian.
						MyToos.saveHasShijuanQingdian(this);
						MyToos.addOffLineApp(this, jObj.getString("name"),
								MyToos.getUserName(this));
						System.out.println("离线应用：" + jObj.getString("name"));
					} else if (jObj.getString("tag").equalsIgnoreCase(
							"zkzxinxi")) {
						System.out.println("离线应用：" + jObj.getString("name"));
						MyToos.addOffLineApp(this, jObj.getString("name"),
								MyToos.getUserName(this));
					}
					// Every field is read with a throwing getter, so a missing key ends parsing at
					// that entry.
					app.setParentid(jObj.getString("parentid"));
					app.setType(jObj.getInt("type"));
					app.setTag(jObj.getString("tag"));
					app.setUrl(jObj.getString("url"));
					String appstr = jObj.getString("childs");
					// "childs" is read as a string and parsed again as an array, so a child array
					// nested in the JSON is handled the same as its top level.
					ArrayList<App> newapp = getApps(appstr);
					app.setChilds(newapp);
					applist.add(app);
				}
				return applist;
			} else {
				return applist;
			}
		} catch (JSONException e) {
			// On bad JSON the entries parsed before the error are still returned, so a corrupt
			// cache can yield a partial or empty list, never null.
			e.printStackTrace();
		}
		return applist;

	}

	// 显示列表内容
	public void setListView() {
		// Rebuilds the adapter from the current applist each time a load succeeds.
		lv = (ListView) findViewById(R.id.list);
		if (applist != null && applist.size() > 0) {

			sa = new ApplistItemAdapter(this, applist);
		} else {

			// A null adapter clears the list when there are no entries.
			sa = null;
		}
		// Each divider is one pixel tall.
		lv.setDivider(this.getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String appname = applist.get(position).getName();
				String apptag = applist.get(position).getTag();
				// Dispatch goes by tag here, while initdata dispatches by name and id; tags
				// kaowucx and jihua map to calendar types 0 and 1.
				if (apptag.equalsIgnoreCase("kaowucx")) {
					asyncGetKSData(0);
				} else if (apptag.equalsIgnoreCase("jihua")) {
					asyncGetKSData(1);
				} else if (apptag.equalsIgnoreCase("ggonggl")) {
					Intent it = new Intent(AppList.this, NewsList.class);
					startActivity(it);
				} else if (apptag.equalsIgnoreCase("wzhandh")) {
					Intent intent = new Intent(AppList.this, WebIndex.class);
					intent.putExtra("appname", appname);
					intent.putExtra("isLoad", false);
					startActivity(intent);
				} else if (apptag.equalsIgnoreCase("rygl")) {
					Intent intent = new Intent(AppList.this, PersonManage.class);
					startActivity(intent);
				} else if (apptag.equalsIgnoreCase("tongxunlu")) {
					Intent intent = new Intent(AppList.this, PhoneGroups.class);
					startActivity(intent);
				} else if (apptag.equalsIgnoreCase("emergencymessage")) {
					Intent intent = new Intent(AppList.this, EmergencyList.class);
					startActivity(intent);
				} else {

					ArrayList<App> appchildlist = applist.get(position)
							.getChilds();
					System.out.println("进入子目录");
					// Entries with an unknown tag and no children do nothing when tapped.
					if (appchildlist.size() > 0) {
						// 进入子应用页面
						Intent intent = new Intent(AppList.this,
								ChildAppList.class);
						intent.putExtra("apps", appchildlist);
						intent.putExtra("title", appname);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * 获得一个支持https的HttpClient
	 */
	public static HttpClient getNewHttpClient() {
		// Builds a client that speaks HTTP/1.1 with UTF-8 content, with http on port 80 and https
		// on 443 behind a connection manager that several threads can share.
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// Uses the library's browser-compatible host name rule for https connections.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If any step throws, a plain default client is returned.
			return new DefaultHttpClient();
		}
	}

}
