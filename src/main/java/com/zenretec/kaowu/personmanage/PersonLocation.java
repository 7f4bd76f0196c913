/*
 * Shows where a person or a device is on a Baidu map, using GPS points fetched from the
 * application's server. onCreate sets up the map, the search module and the buttons, shows a
 * progress dialog, then calls asyncGetPersonPoint(true) to load only the newest point. That load
 * moves startime to the point's time and starts a 30-second timer. Each timer tick calls
 * asyncGetPersonPoint(false), which fetches the range from startime to now and redraws the track,
 * a marker on its newest point, and a popup whose address text comes from a reverse-geocode
 * callback. The fields startime, sourcepoint, points, errormes and pop are shared by the UI
 * thread, the timer and the background tasks.
 */
package com.zenretec.kaowu.personmanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zenretec.baidumap.BMapUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.KWTApp;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonLocation extends Activity {
	/**
	 * Map passed in the intent extra "info"; the network methods read CustomerID or CustomerPhone
	 * from it when isperson is true, and DeviceId or Phone otherwise.
	 */
	private HashMap<String, Object> info;
	/**
	 * Time in epoch seconds; it starts at the activity's creation time and is replaced by the
	 * newest point's shorttime after the first load, giving the lower bound of every later poll.
	 */
	private long startime;
	private boolean isperson = true;
	/**
	 * Last error text set by the network and parsing methods; it is shown as a toast when a load
	 * or a send produces no usable result.
	 */
	private String errormes = "";
	/**
	 * Baidu-converted coordinates, in the same order as sourcepoint; the last element is the
	 * newest point and anchors the marker and the popup.
	 */
	private List<GeoPoint> points;
	private ArrayList<HashMap<String, Object>> sourcepoint;
	private MapView mMapView;
	private MapController mMapController;
	private HashMap<String, Object> lastpoint;
	/**
	 * Stays false through the first onResume, so the initial timer is started by the first load
	 * rather than here; later resumes restart the polling that onPause cancelled.
	 */
	private boolean isload = false;
	private PopupOverlay pop = null;// 弹出泡泡图层，点击图钉时显示信息
	private TextView popupTitleText = null;
	private TextView popupMessageText = null;
	private View viewCache = null;
	/**
	 * Replaced on each setTimer call; it is cancelled on back, on the back button and on pause so
	 * no poll keeps running.
	 */
	private Timer timer;
	MKSearch mSearch = null;// 搜索模块

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Polling is cancelled before finish so timer ticks do not start new loads for a closing
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pop = null;
			if (timer != null) {
				timer.cancel();
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {

		mMapView.onPause();
		if (timer != null) {
			timer.cancel();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		mMapView.onResume();
		super.onResume();

		// isload is false only on the first resume, when the initial load has not finished yet;
		// after that this restarts polling.
		if (isload) {
			setTimer();
		}
		isload = true;

		// Recentres on the newest known point when returning to the screen; points is null until a
		// load succeeds.
		if (points != null && points.size() > 0) {
			mMapController.animateTo(points.get(points.size() - 1));
			mMapController.setZoom(17.0F);
			mMapView.invalidate();
		}
		mMapController.setZoom(17.0F);
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 在setContentView前初始化BMapManager对象
		KWTApp app = (KWTApp) this.getApplication();
		// The map manager lives on the application object and is created once, before
		// setContentView inflates the MapView that depends on it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new KWTApp.MyGeneralListener());
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personlocationmap);
		mSearch = new MKSearch();

		// Only onGetAddrResult does any work; the other search callbacks are empty because this
		// screen only reverse-geocodes.
		mSearch.init(app.mBMapMan, new MKSearchListener() {

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result,
					int iError) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// On a non-zero error code the popup keeps its "Loading..." text.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					return;
				}

				// 判断是否正确编码
				int type = res.type;

				// Type 1 is a reverse-geocode result; the popup is hidden and shown again at the
				// newest point so it redraws with the new address.
				if (res.type == 1) {
					// 反地理编码：通过坐标点检索详细地址
					String strInfo = res.strAddr;
					popupMessageText.setText(strInfo);
					if (pop != null) {
						pop.hidePop();
						GeoPoint pt = points.get(points.size() - 1);
						pop.showPopup(viewCache, pt, 32);
					}
				}
			}
		});
		// init must run first: it creates mMapView, the controller and the popup views, which the
		// load's onPostExecute uses.
		this.init();
		this.showProDialog("请稍后...");
		this.asyncGetPersonPoint(true);
	}

	public void init() {
		// 初始化点
		info = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("info");

		startime = System.currentTimeMillis() / 1000;

		// Defaults to person mode when the extra is absent; this flag chooses the URL keys, the
		// JSON schema and the phone field.
		isperson = getIntent().getBooleanExtra("isperson", true);
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));
		Button replay = (Button) this.findViewById(R.id.replay);
		replay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(PersonLocation.this,
						PersonLocationrePlay.class);
				it.putExtra("info", info);
				it.putExtra("isperson", isperson);
				startActivity(it);
			}
		});
		Button locationtip = (Button) this.findViewById(R.id.locationtip);
		locationtip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reminder text is editable; whatever the user leaves, trimmed, is sent as an
				// SMS through asyncSendPTMes.
				final EditText inputmes = new EditText(PersonLocation.this);
				inputmes.setText(MyToos.getUserShortName(PersonLocation.this)
						+ "需要在人员管理中获取您的位置信息，请尽快登录手机考务通并在考务通设置页面开启GPS位置上传");
				Dialog ad = new AlertDialog.Builder(PersonLocation.this)
						.setTitle("定位提醒！")
						.setView(inputmes)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String mes = inputmes.getText()
												.toString().trim();
										asyncSendPTMes(mes);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										dialog.dismiss();
									}
								}).create();
				ad.show();

			}
		});
		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (timer != null) {
					timer.cancel();
				}
				finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.mapview1);
		mMapController = mMapView.getController();

		this.createPaopao();

	}

	/**
	 * Requires non-empty sourcepoint and points. The title shows the newest point's showTime, and
	 * the message shows a placeholder until onGetAddrResult replaces it. The raw GPS latitude and
	 * longitude are converted again and passed to reverseGeocode, whose result arrives through the
	 * search listener.
	 */
	public void updatepopView() {
		popupTitleText
				.setText("地理位置"
						+ sourcepoint.get(sourcepoint.size() - 1).get("showTime")
								.toString());
		popupMessageText.setText("Loading...");
		if (pop != null) {
			pop.hidePop();
			GeoPoint pt = points.get(points.size() - 1);
			pop.showPopup(viewCache, pt, 32);
		}
		Double lat = Double.valueOf(sourcepoint.get(sourcepoint.size() - 1)
				.get("Latitude").toString());
		Double lng = Double.valueOf(sourcepoint.get(sourcepoint.size() - 1)
				.get("Longitude").toString());
		GeoPoint p = MyToos.GPSToBmap(lat, lng);
		mSearch.reverseGeocode(p);

	}

	/**
	 * 获取gps数据
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint(String d) {
		// Runs on a background thread. d is either a single start second or "start,end". The
		// result is an empty list on a non-200 status, a non-zero errorCode or an exception, and
		// null when getPoints finds "[]". Toasts are posted through runOnUiThread.
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();

		try {
			String url = "";
			if (isperson) {
				url = "http://kaowu-server.example/SysSet/PhoneFun.aspx?TypeID=4&DeviceID="
						+ URLEncoder.encode(info.get("CustomerID").toString())
						+ "&d=" + URLEncoder.encode(d);
			} else {
				url = "http://kaowu-server.example/SysSet/PhoneFun.aspx?TypeID=4&DeviceID="
						+ URLEncoder.encode(info.get("DeviceId").toString())
						+ "&d=" + URLEncoder.encode(d);
			}
			System.out.println("gps数据" + url);
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String body = EntityUtils.toString(entity);
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so the entity is consumed whatever
			// the status.
			if (statusCode == 200) {
				System.out.println("gpsPoints" + statusCode + "  " + body);
				JSONObject jsonResult = new JSONObject(body);
				// errorMessage is stored whatever the code, so a later toast can show the server's
				// text.
				int error = jsonResult.getInt("errorCode");
				errormes = jsonResult.getString("errorMessage");
				if (error == 0) {
					pointlist = this
							.getPoints(jsonResult.getString("result"));
				}
			}

		} catch (Exception e) {
			System.out.println("getgpspoint error happened  ");
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "获取GPS信息失败！",
							Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			errormes = "请求数据异常";
		}
		return pointlist;
	}

	/**
	 * 处理数据
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getPoints(String json) {
		// Returns null for an empty array. Otherwise it maps each element to Latitude, Longitude,
		// showTime and shorttime keys. If an element fails to parse, the points added before it
		// are still returned.
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		if (json.equalsIgnoreCase("[]")) {
			errormes = "暂无数据";

			pointlist = null;
		} else {

			try {

				JSONArray jArr = new JSONArray(json);

				if (jArr.length() <= 0) {
					errormes = "暂无数据";
					return null;
				} else {
					// In the person schema the fields are Lat, Lng and CreateOn, and shorttime is
					// CreateOn parsed from "yyyy-MM-dd HH:mm:ss". In the device schema the fields
					// are Latitude, Longitude and CreatedOn; shorttime is the raw CreatedOn, and
					// showTime is formatted from it.
					if (isperson) {
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> point = new HashMap<String, Object>();
							JSONObject jObj = jArr.getJSONObject(i);
							point.put("Latitude", jObj.getString("Lat"));
							point.put("Longitude", jObj.getString("Lng"));
							point.put("CreateOn", jObj.getString("CreateOn"));
							point.put("showTime", jObj.getString("CreateOn"));
							point.put(
									"shorttime",
									MyToos.stringTolong(
											jObj.getString("CreateOn"),
											"yyyy-MM-dd HH:mm:ss"));
							pointlist.add(point);
						}
					} else {
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> point = new HashMap<String, Object>();
							JSONObject jObj = jArr.getJSONObject(i);
							point.put("Latitude", jObj.getString("Latitude"));
							point.put("Longitude", jObj.getString("Longitude"));
							point.put("CreatedOn", jObj.getString("CreatedOn"));
							String showtime = MyToos.dateorlongTostring(
									jObj.getString("CreatedOn"),
									"yyyy-MM-dd HH:mm:ss");
							point.put("showTime", showtime);
							point.put("shorttime", jObj.getString("CreatedOn"));
							pointlist.add(point);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			errormes = "处理数据异常";

		}
		return pointlist;
	}

	/**
	 * 
	 * 进度条显示
	 */
	public void showProDialog(final String mes) {
		// The dialog is built on a new thread with its own Looper. The latch blocks the caller
		// until show() has run, so pdialog is assigned before the task that will cancel it starts.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(PersonLocation.this);
				// Dismissing the dialog quits this looper, which ends the helper thread.
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
				pdialog.setTitle("");// 设置标题
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);// 设置进度条是否为不明确
				pdialog.setCancelable(true);// 设置进度条是否可以按退回键取消
				pdialog.show();
				shown.countDown();
				// Keeps the helper thread alive to handle the dialog's events until it is
				// dismissed.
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
	 * Shared by both loading tasks; each showProDialog call overwrites it with a new dialog.
	 */
	private ProgressDialog pdialog;

	/**
	 * 异步获取数据
	 */
	public void asyncGetPersonPoint(final boolean islast) {
		// When islast is true, it fetches from startime, keeps only the newest point, moves
		// startime forward and starts the timer. When it is false, it fetches startime..now and
		// draws the whole track from that range.
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// A null or empty result leaves the existing overlays and popup as they were.
				if (result != null && result.size() > 0) {
					sourcepoint = result;
					// Example: if three points arrive and the last has shorttime 1200, startime
					// becomes 1200 and sourcepoint holds only that point; later polls then ask for
					// "1200,now".
					if (islast) {
						startime = Long.valueOf(result.get(result.size() - 1)
								.get("shorttime").toString());
						sourcepoint = new ArrayList<HashMap<String, Object>>();
						sourcepoint.add(result.get(result.size() - 1));
					}
					points = formPoints(sourcepoint);
					// All overlays are removed first, so each successful load draws a single line
					// and a single marker instead of stacking them.
					clearClick();
					GraphicsOverlay graphicsOverlay = new GraphicsOverlay(
							mMapView);
					mMapView.getOverlays().add(graphicsOverlay);
					// The line runs through every point, while the marker is placed only on the
					// last one.
					graphicsOverlay.setData(BMapUtil.drawLine(points));
					MarkerOverlay mapOverlay = new MarkerOverlay(getResources()
							.getDrawable(R.drawable.marker_nomal), mMapView);// 用给定的图片生成ItemizedOverlay，并为这个ItemizedOverlay添加overlayitem
					OverlayItem lastItem = new OverlayItem(
							points.get(points.size() - 1), "", "");
					mapOverlay.addItem(lastItem);
					mMapView.getOverlays().add(mapOverlay);
					mMapController.setZoom(17.0F);
					mMapController.animateTo(points.get(points.size() - 1));
					mMapView.refresh();
					// Depends on sourcepoint and points having just been set above.
					updatepopView();
				} else {
					if (islast) {
						Toast.makeText(PersonLocation.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
				}
				// Polling starts only after the initial load, and not while the activity is
				// finishing.
				if (islast && !isFinishing()) {
					setTimer();
				}
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				ArrayList<HashMap<String, Object>> gpsPoint;
				if (islast) {
					gpsPoint = getGpsPoint(startime + "");
				} else {
					// For example, with startime 500 and a current time of 530 seconds, d is
					// "500,530".
					String d = startime + ","
							+ System.currentTimeMillis() / 1000;
					gpsPoint = getGpsPoint(d);
				}

				return gpsPoint;
			}
		};
		mytask.execute();

	}

	/**
	 * Returns null for null input. Otherwise each raw GPS latitude/longitude string is converted
	 * with MyToos.GPSToBmap, and the order is kept. Non-numeric coordinates throw
	 * NumberFormatException.
	 */
	public static List<GeoPoint> formPoints(
			ArrayList<HashMap<String, Object>> points) {
		List<GeoPoint> poly = null;
		if (points == null) {
			return null;
		} else {
			poly = new ArrayList<GeoPoint>();
			for (int i = 0; i < points.size(); i++) {
				double lat = Double.parseDouble(points.get(i).get("Latitude")
						.toString());
				double lng = Double.parseDouble(points.get(i).get("Longitude")
						.toString());
				GeoPoint p = MyToos.GPSToBmap(lat, lng);
				poly.add(p);
			}
		}
		return poly;
	}

	/**
	 * Blocking network call. It returns "" when either coordinate is 0 or the status is not 200,
	 * otherwise the first result's formatted_address. An empty results array makes get(0) throw a
	 * JSONException, which leads to the fallback text and a toast.
	 */
	public String getAddress(Double lat, Double lng) {
		String place = "";
		if (lat == 0 || lng == 0) {
			return "";
		}
		try {
			String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
					+ lat + "," + lng + "&sensor=false&language=Zh-cn";
			HttpPost post = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			String body = EntityUtils.toString(entity);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {

				try {
					JSONArray ja = new JSONArray();
					JSONObject jo = new JSONObject(body);
					ja = jo.getJSONArray("results");
					place = ((JSONObject) (ja.get(0))).get("formatted_address")
							.toString();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "暂时解析不到地理位置坐标！",
									Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
					place = "暂时获取不到地理位置";
				}

			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			place = "暂时获取不到地理位置";
		} catch (IOException e) {
			e.printStackTrace();
			place = "暂时获取不到地理位置";
		}
		return place;
	}

	/**
	 * The previous timer is cancelled so only one polling timer exists. The first tick runs at
	 * once and the next ones every 30000 ms.
	 */
	public void setTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				asyncGetPersonPoint(false);
			}
		};
		timer.schedule(task, 0, 30 * 1000);
	}

	/**
	 * Shows the progress dialog, then sends the SMS in the background. "success" in any case means
	 * success, another non-empty body means failure, and null or empty shows errormes.
	 */
	public void asyncSendPTMes(final String mes) {
		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null && result.length() > 0) {

					if (result.equalsIgnoreCase("success")) {
						Toast.makeText(PersonLocation.this, "发送成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PersonLocation.this, "发送失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {

					Toast.makeText(PersonLocation.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String mobile = "";
				if (isperson) {
					mobile = info.get("CustomerPhone").toString();
				} else {
					mobile = info.get("Phone").toString();
				}
				return sendPTSMSmes(mobile, mes);
			}
		};
		this.showProDialog("请稍后...");
		mytask.execute();

	}

	/**
	 * 发送平台短信
	 * 
	 * @return
	 */
	public String sendPTSMSmes(String tel, String mes) {
		// The shared KWTApp.cookies are copied into this new client so the request carries the
		// logged-in session. It returns the body on status 200, null with errormes on other
		// statuses, and "" after an exception.
		String userinfo = "";
		try {
			String url = "http://kaowu-server.example/SMS/SendMsg.aspx?tel="
					+ URLEncoder.encode(tel) + "&msg="
					+ URLEncoder.encode(mes);

			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();

			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String body = EntityUtils.toString(entity);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("发送平台信息" + statusCode + "  " + body);

			if (statusCode == 200) {
				userinfo = body;

			} else {
				errormes = statusCode + "连接服务器失败";
				return null;
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			errormes = "获取用户信息出现异常";
			e.printStackTrace();
		}
		return userinfo;
	}

	public void clearClick() {

		// 清除所有Overlay
		if (mMapView.getOverlays() != null) {
			// Removes every overlay, including the line and the marker, before a redraw.
			mMapView.getOverlays().clear();
		}
		if (pop != null) {
			pop.hidePop();
		}
		mMapView.refresh();
	}

	/**
	 * 创建paopao
	 */
	public void createPaopao() {
		// The popup view is inflated once and reused. Its two TextViews are updated in place, and
		// clicking the popup hides it.
		viewCache = PersonLocation.this.getLayoutInflater().inflate(
				R.layout.popview, null);
		popupTitleText = (TextView) viewCache.findViewById(R.id.content);
		popupMessageText = (TextView) viewCache.findViewById(R.id.content2);

		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {

				Log.v("click", "clickapoapo");
				if (pop != null) {
					pop.hidePop();
				}
			}
		};
		pop = new PopupOverlay(mMapView, popListener);
	}

	/**
	 * Tapping the marker shows the shared popup at the item's point. Tapping elsewhere hides it
	 * and returns false so the map still handles the tap.
	 */
	public class MarkerOverlay extends ItemizedOverlay {

		public MarkerOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);

		}

		@Override
		public boolean onTap(int index) {
			OverlayItem item = getItem(index);
			pop.showPopup(viewCache, item.getPoint(), 32);

			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// 点击地图时隐藏泡泡
			if (pop != null) {
				pop.hidePop();
			}
			return false;
		}

	}

	/**
	 * Fetches the newest sourcepoint's address in the background through getAddress. A non-empty
	 * result is put in the popup, and the popup is shown again at the newest point.
	 */
	public class AddrTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {

			if (result != null && result.length() != 0) {

				popupMessageText.setText(result);
				if (pop != null) {
					pop.hidePop();
					GeoPoint pt = points.get(points.size() - 1);

					pop.showPopup(viewCache, pt, 32);
				}
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			Double lat = Double.valueOf(sourcepoint.get(sourcepoint.size() - 1)
					.get("Latitude").toString());
			Double lng = Double.valueOf(sourcepoint.get(sourcepoint.size() - 1)
					.get("Longitude").toString());
			String add = getAddress(lat, lng);
			return add;
		}
	}

}
