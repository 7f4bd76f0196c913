/*
 * Shows a tree of areas and sites on a Baidu map and in a drop-down list, loading one level at a
 * time from the server. onCreate reads the intent extras, sets up the map and calls drawPoints,
 * whose background task fetches a level with getExamPoint while a spinner shows; drawPointMap then
 * fills the drop-down and places markers on the UI thread. Tapping an entry whose kd prints as "0"
 * (in the list or in a marker bubble) pushes onto lastpid, sets kqid and calls drawPoints again,
 * while the back entry pops lastpid; other entries open KDfun with extras. The methods share
 * points, overlaypoints, kqid, kaoquname, fkq and lastpid, which must be updated before each
 * drawPoints call.
 */
package com.zenretec.kscalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KaoshiPlace extends Activity {

	/**
	 * Receives the "areaid" extra in onCreate and is used only to seed kqid.
	 */
	private String userid = "";
	/**
	 * Sent as "pid" by getExamPoint; list taps, bubble taps and the back entry reassign it before
	 * calling drawPoints, and getPoints also overwrites it.
	 */
	private String kqid;// 考点归属
	private String ksid = "";
	/**
	 * Overwritten with the parent name from each successful response, passed to KDfun as "kqname",
	 * and compared with "全国" to choose the zoom.
	 */
	private String kaoquname = "";
	private int index = 0;
	/**
	 * Entries of the current level in server order, with the back entry first whenever lastpid is
	 * non-empty; each map is keyed id, name, parentid, lng, lat and kd.
	 */
	private ArrayList<HashMap<String, Object>> points;
	/**
	 * Navigation stack: each drill-down pushes one id and the back entry pops the last one into
	 * kqid; a non-empty stack also tells getExamPoint to add a back entry.
	 */
	private ArrayList<String> lastpid;// 存储上一级
	/**
	 * Parent record of the most recent response; it is replaced only when a response carries a
	 * parent, so after a failed load it still describes the earlier level.
	 */
	private HashMap<String, Object> fkq;
	/**
	 * Toasted by drawPointMap when nothing is drawn; getExamPoint sets it from the server's
	 * errorMessage or from its own failure texts.
	 */
	private String errormes = "";
	private int issecond = 0;
	/**
	 * Toggled together with poplin's visibility by the top-right button.
	 */
	private int selectmap = 0;// 1弹出 0不弹出

	private ProgressDialog pdialog;
	private ListView listview;// 考点列表
	private LinearLayout poplin;// 右上角弹出地点列表
	/**
	 * onCreate resets this to 0, so the first onResume makes it 1 and only later resumes trigger a
	 * redraw.
	 */
	private int isload = 0;// resume执行次数
	private String ksjc = "";

	/**
	 * Static, so it is shared by every instance; each onCreate replaces it with the view from the
	 * newly inflated layout.
	 */
	static MapView mMapView = null;
	private PopupOverlay pop = null;// 弹出泡泡图层，点击图标使用
	private TextView content1 = null;
	private TextView content2 = null;
	private View viewCache = null;

	private ListView popListView;
	private ArrayList<HashMap<String, Object>> overlaypoints;// 地图上已画出的点的数据

	/**
	 * Reads the area, ksid and jc extras, prepares the map at zoom 16 and the bubble overlay, then
	 * starts the first load; markers appear only when that background request finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KWTApp app = (KWTApp) this.getApplication();
		// The map manager is stored on the application object and created once, so the map engine
		// exists before this layout's MapView is inflated and later activities reuse it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new KWTApp.MyGeneralListener());

		}

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.kaoshiplace);
		// setTopMenu looks views up by id, so it has to run after setContentView.
		setTopMenu();

		// An empty stack marks the top level, where no back entry is added.
		lastpid = new ArrayList<String>();

		userid = getIntent().getStringExtra("areaid");
		kqid = userid;// 考点归属
		ksid = getIntent().getStringExtra("ksid");
		ksjc = getIntent().getStringExtra("jc");

		mMapView = (MapView) this.findViewById(R.id.bmapView);// 找到控件
		mMapView.setBuiltInZoomControls(true);// 是否使缩放按键生效
		mMapView.getController().setZoom(16);// 设置缩放级别
		createPaopao();

		mMapView.refresh();
		drawPoints();
		isload = 0;
	}

	/**
	 * Wires the back button and the top-right toggle for the drop-down; the list view and the
	 * drop-down both start hidden.
	 */
	public void setTopMenu() {
		// 设置顶部按钮事件及其他属性
		Button back = (Button) this.findViewById(R.id.back);
		ImageView change = (ImageView) this.findViewById(R.id.mapchange);
		popListView = (ListView) this.findViewById(R.id.poplist);
		listview = (ListView) this.findViewById(R.id.listview);
		listview.setVisibility(View.GONE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				points = null;
				KaoshiPlace.this.finish();
			}
		});

		poplin = (LinearLayout) this.findViewById(R.id.poplistlinear);
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectmap == 0) {
					selectmap = 1;
					poplin.setVisibility(View.VISIBLE);
				} else {
					selectmap = 0;
					poplin.setVisibility(View.GONE);
				}

			}
		});

		poplin.setVisibility(View.GONE);
	}

	/**
	 * Passes the pause to the map view before the activity; an exception from either call is
	 * printed and swallowed.
	 */
	@Override
	protected void onPause() {
		try {
			mMapView.onPause();
			super.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Passes the resume to the map view; on the second and later resumes, such as returning from
	 * KDfun, it redraws the markers from the already loaded points without a new request.
	 */
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		isload++;
		if (isload > 1) {// 从下一页返回
			if (points != null && points.size() > 0) {
				drawPointMap();
			}
		}

	}

	/**
	 * The map view is destroyed before the activity itself.
	 */
	@Override
	protected void onDestroy() {
		mMapView.destroy();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view's state travels in the same bundle as the activity's.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds points to listview, gives its rows the drill-down, back and KDfun behaviour of the
	 * drop-down, then picks a zoom.
	 */
	public void setListData0() {

		if (points == null) {
			listview.setAdapter(null);
		} else {
			MapListAdapter ma = new MapListAdapter(this, points, listview,
					kaoquname);
			listview.setAdapter(ma);
		}

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Rows whose kd prints as "0" navigate inside this screen; every other row opens
				// KDfun.
				if (points.get(arg2).get("kd").toString().equalsIgnoreCase("0")) {// 不是考点
					if (points.get(arg2).get("name").toString()
							.equalsIgnoreCase("返回上一级")) {
						// 去掉pid数组中最后一个值 且 kqid 设置为其数组中最后一个值
						kqid = lastpid.get(lastpid.size() - 1);
						lastpid.remove(lastpid.size() - 1);
					} else {
						// Pushes the parent id of the current parent record before kqid moves to
						// the tapped entry.
						lastpid.add(fkq.get("parentid").toString());
						kaoquname = points.get(arg2).get("name").toString();
						kqid = points.get(arg2).get("id").toString();
					}
					// Loads the level now selected by kqid on a background task.
					drawPoints();
				} else {// 是考点
					Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
					it2.putExtra("kd", points.get(arg2).get("kd").toString());
					it2.putExtra("ksname", getIntent().getStringExtra("ksname"));
					it2.putExtra("kdname", points.get(arg2).get("name")
							.toString());
					it2.putExtra("kqid", fkq.get("id").toString());
					it2.putExtra("ksid", ksid);
					it2.putExtra("kdid",
							points.get(index).get("id").toString());
					it2.putExtra("rid",
							points.get(index).get("id").toString());
					it2.putExtra("jc", ksjc);
					it2.putExtra("kqname", kaoquname);
					startActivity(it2);
				}
			}
		});
		// Same zoom choice as in setPopListData.
		if (kaoquname.equalsIgnoreCase("全国")) {
			mMapView.getController().setZoom(4);

		} else
			if (points != null && points.size() > 0) {
				if (points.get(0).get("kd").toString().equalsIgnoreCase("0")) {
					mMapView.getController().setZoom(7);
				} else {
					mMapView.getController().setZoom(12);
				}
			} else {
				mMapView.getController().setZoom(7);
			}

	}

	/**
	 * 右上角弹出菜单事件监听器
	 */
	public void setPopListData() {
		// Binds the current points to the drop-down; a null list clears it.
		if (points == null) {
			popListView.setAdapter(null);
		} else {
			MapListAdapter ma = new MapListAdapter(this, points, listview,
					kaoquname);
			popListView.setAdapter(ma);
		}

		popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The drop-down closes before any navigation or new screen.
				poplin.setVisibility(View.GONE);
				if (points.get(arg2).get("kd").toString().equalsIgnoreCase("0")) {// 不是考点
					if (points.get(arg2).get("name").toString()
							.equalsIgnoreCase("返回上一级")) {
						// The back entry only exists when lastpid is non-empty, so this pop always
						// has an element to take.
						kqid = lastpid.get(lastpid.size() - 1);
						lastpid.remove(lastpid.size() - 1);
					} else {
						// Pushes the id of the level being left. Example: on level P, tapping
						// child C pushes P and loads C; tapping back there sets kqid to P and pops
						// it, so the next load shows P's children again.
						lastpid.add(fkq.get("id").toString());
						kaoquname = points.get(arg2).get("name").toString();
						kqid = points.get(arg2).get("id").toString();
					}
					drawPoints();
				} else {// 是考点
					Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
					it2.putExtra("kd", points.get(arg2).get("kd").toString());
					it2.putExtra("ksname", getIntent().getStringExtra("ksname"));
					it2.putExtra("kdname", points.get(arg2).get("name")
							.toString());
					// The kqid extra is the id of the current parent record.
					it2.putExtra("kqid", fkq.get("id").toString());
					it2.putExtra("ksid", ksid);
					it2.putExtra("kdid",
							points.get(arg2).get("id").toString());
					it2.putExtra("rid",
							points.get(arg2).get("id").toString());
					it2.putExtra("jc", ksjc);
					it2.putExtra("kqname", kaoquname);
					startActivity(it2);
				}
			}
		});
		// Zoom is chosen by level: 4 for the level named 全国, 7 when the first entry's kd prints as
		// "0" or the list is empty, 12 otherwise. Below the top level the first entry is the back
		// entry, whose Integer 0 prints as "0", so that case always gives 7.
		if (kaoquname.equalsIgnoreCase("全国")) {
			mMapView.getController().setZoom(4);

		} else
			if (points != null && points.size() > 0) {
				if (points.get(0).get("kd").toString().equalsIgnoreCase("0")) {
					mMapView.getController().setZoom(7);
				} else {
					mMapView.getController().setZoom(12);
				}
			} else {
				mMapView.getController().setZoom(7);
			}
	}

	/**
	 * 下端按钮事件监听器
	 */
	public void AccessoryBtOnclick(int position) {
		// Opens KDfun for the entry at position without changing level; the back entry returns at
		// once.
		System.out.println("点击项：" + position);
		poplin.setVisibility(View.GONE);
		if (points.get(position).get("name").toString()
				.equalsIgnoreCase("返回上一级")) {
			return;
		}
		// For an entry with kd "0", kdid is "0" and the entry's own id is passed as kqid; for
		// other entries, kqid is the current parent's id.
		if (points.get(position).get("kd").toString().equalsIgnoreCase("0")) {// 不是考点
			Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
			it2.putExtra("kd", points.get(position).get("kd").toString());

			it2.putExtra("kdname", points.get(position).get("name")
					.toString());
			it2.putExtra("kdid", "0");
			it2.putExtra("rid", points.get(position).get("id").toString());
			it2.putExtra("ksname", getIntent().getStringExtra("ksname"));
			it2.putExtra("kqid", points.get(position).get("id").toString());
			it2.putExtra("ksid", ksid);
			it2.putExtra("jc", ksjc);
			it2.putExtra("kqname", kaoquname);
			startActivity(it2);
		} else {// 是考点

			Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
			it2.putExtra("kd", points.get(position).get("kd").toString());

			it2.putExtra("kdname", points.get(position).get("name").toString());
			it2.putExtra("kdid", points.get(position).get("id").toString());
			it2.putExtra("rid", points.get(position).get("id").toString());
			it2.putExtra("ksname", getIntent().getStringExtra("ksname"));
			it2.putExtra("kqid", fkq.get("id").toString());
			it2.putExtra("ksid", ksid);
			it2.putExtra("jc", ksjc);
			it2.putExtra("kqname", kaoquname);
			startActivity(it2);

		}
	}

	/**
	 * 地图画点方法
	 */
	public void drawPointMap() {
		if (lastpid.size() > 0) {// 说明点到底了 全是考点了
			// Below the top level, points always starts with the back entry, so more than one
			// entry is needed before anything can be drawn.
			if (points != null && points.size() > 1) {
				setPopListData();
				// Removes the previous level's overlays before the new layer is built.
				clearClick();
				overlaypoints = new ArrayList<HashMap<String, Object>>();
				MyOverlay mapOverlay = new MyOverlay(getResources()
						.getDrawable(R.drawable.marker), mMapView);
				if (points != null && points.size() > 0)
					for (int i = 0; i < points.size(); i++) {

						// The back entry and entries whose lat prints as "0" get no marker;
						// getExamPoint already drops children with zero lat or lng.
						if (points.get(i).get("lat").toString()
								.equalsIgnoreCase("0")
								|| points.get(i).get("name").toString()
										.equalsIgnoreCase("返回上一级")) {
							continue;
						}
						// Coordinates become integer microdegrees: a lat of 39.915 gives 39915000.
						GeoPoint pt = new GeoPoint((int) (Double
								.valueOf(points.get(i).get("lat").toString()) * 1E6),
								(int) (Double.valueOf(points.get(i).get("lng")
										.toString()) * 1E6));
						OverlayItem item = new OverlayItem(pt, "", points
								.get(i).get("name").toString());
						mapOverlay.addItem(item);
						// Markers and overlaypoints are appended together and skip the same
						// entries, so marker index i always matches overlaypoints index i, which
						// MyOverlay.onTap relies on.
						overlaypoints.add(points.get(i));
					}
				mMapView.getOverlays().add(mapOverlay);
				// Centres on the middle list entry by index, which may have no marker; with a back
				// entry and four children, size 5 gives index 2, the second child.
				mMapView.getController()
						.animateTo(
								new GeoPoint((int) (Double.valueOf(
										points.get(points.size() / 2).get("lat")
												.toString()).doubleValue() * 1E6),
										(int) (Double.valueOf(
												points.get(points.size() / 2)
														.get("lng").toString())
												.doubleValue() * 1E6)));
				mMapView.refresh();
			} else {
				// Nothing to draw: the drop-down still shows what was loaded (possibly just the
				// back entry), all overlays are cleared and errormes is shown.
				setPopListData();
				mMapView.getOverlays().clear();
				mMapView.getOverlays().removeAll(mMapView.getOverlays());
				mMapView.refresh();
				Toast.makeText(getApplicationContext(), errormes,
						Toast.LENGTH_SHORT).show();
			}
		} else {// 点数据没到底 还是考区

			// At the top level there is no back entry, so one entry is enough to draw.
			if (points != null && points.size() >= 1) {
				setPopListData();
				clearClick();
				overlaypoints = new ArrayList<HashMap<String, Object>>();
				MyOverlay mapOverlay = new MyOverlay(getResources()
						.getDrawable(R.drawable.marker), mMapView);
				if (points != null && points.size() > 0)
					for (int i = 0; i < points.size(); i++) {
						if (points.get(i).get("lat").toString()
								.equalsIgnoreCase("0")
								|| points.get(i).get("name").toString()
										.equalsIgnoreCase("返回上一级")) {
							continue;
						}
						GeoPoint pt = new GeoPoint((int) (Double
								.valueOf(points.get(i).get("lat").toString()) * 1E6),
								(int) (Double.valueOf(points.get(i).get("lng")
										.toString()) * 1E6));
						OverlayItem item = new OverlayItem(pt, "", points
								.get(i).get("name").toString());
						mapOverlay.addItem(item);
						overlaypoints.add(points.get(i));
					}
				mMapView.getOverlays().add(mapOverlay);
				mMapView.getController()
						.animateTo(
								new GeoPoint((int) (Double.valueOf(
										points.get(points.size() / 2).get("lat")
												.toString()).doubleValue() * 1E6),
										(int) (Double.valueOf(
												points.get(points.size() / 2)
														.get("lng").toString())
												.doubleValue() * 1E6)));
				mMapView.refresh();

			} else {
				// Two toasts follow: a fixed message, then errormes.
				Toast.makeText(this, "没有有效的坐标考点...", Toast.LENGTH_SHORT).show();
				setPopListData();
				mMapView.getOverlays().clear();
				mMapView.getOverlays().removeAll(mMapView.getOverlays());
				mMapView.refresh();
				Toast.makeText(getApplicationContext(), errormes,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 清除所有Overlay
	 */
	public void clearClick() {
		// The refresh makes the removed markers disappear at once.
		mMapView.getOverlays().clear();
		mMapView.refresh();
	}

	/**
	 * Inflates the bubble view whose two text fields MyOverlay.onTap fills and rewires on each
	 * tap, and creates the popup overlay that shows it; the popup's own click callback only logs.
	 */
	public void createPaopao() {
		// 泡泡点击响应回调
		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
				Log.v("click", "clickapoapo");
			}
		};

		viewCache = getLayoutInflater().inflate(R.layout.popview, null);
		content1 = (TextView) viewCache.findViewById(R.id.content);
		content2 = (TextView) viewCache.findViewById(R.id.content2);

		pop = new PopupOverlay(mMapView, popListener);
	}

	/**
	 * Parses a JSON array whose first object is the parent, copying its id and Name into kqid and
	 * kaoquname; each later object becomes a map keyed Name, id, AreaPID, KsID, kd, Longitude and
	 * Latitude. An empty array returns an empty list and changes no field; a parse error sets
	 * errormes and returns the entries collected so far.
	 */
	public ArrayList<HashMap<String, Object>> getPoints(String json) {

		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		try {
			HashMap<String, Object> news;
			JSONArray jArr = new JSONArray(json);
			if (jArr != null && jArr.length() > 0) {
				JSONObject jObj = jArr.getJSONObject(0);
				kqid = jObj.getString("id");
				kaoquname = jObj.getString("Name");
				if (jArr != null && jArr.length() > 1) {
					for (int i = 1; i < jArr.length(); i++) {
						news = new HashMap<String, Object>();
						JSONObject jObj1 = jArr.getJSONObject(i);
						news.put("Name", jObj1.getString("Name"));
						news.put("id", jObj1.getString("id"));
						news.put("AreaPID", jObj1.getString("AreaPID"));
						news.put("KsID", jObj1.getString("KsID"));
						news.put("kd", jObj1.getString("kd"));
						news.put("Longitude", jObj1.getString("Longitude"));
						news.put("Latitude", jObj1.getString("Latitude"));
						newslist.add(news);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			errormes = "考点信息处理出错！";
		}

		return newslist;
	}

	/**
	 * Runs on the worker thread and builds one level: a back entry when lastpid is non-empty, then
	 * each server child with non-zero coordinates. Every failure returns what was built so far (at
	 * least the back entry below the top level) and leaves a message in errormes. It also replaces
	 * fkq and kaoquname when the response has a parent.
	 */
	public ArrayList<HashMap<String, Object>> getExamPoint(String ksid,
			String kqid) {

		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		System.out.println("添加返回上一级菜单:" + lastpid.size());
			if(lastpid.size()>0){
				HashMap<String, Object> exam = new HashMap<String, Object>();
				// The back entry carries the top of the stack as its id; its Integer values print
				// as "0", so the kd and lat string checks elsewhere match it.
				exam.put("id", lastpid.get(lastpid.size() - 1));
				exam.put("name", "返回上一级");
				exam.put("parentid", -1);
				exam.put("lng", 0);
				exam.put("lat", 0);
				exam.put("kd", 0);
				newslist.add(exam);
			
		}

		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Both values go in the form-encoded POST body as UTF-8.
			params.add(new BasicNameValuePair("id", ksid));
			params.add(new BasicNameValuePair("pid", kqid));

			// 执行请求
			String jsonurl = Login.newurl+"examareas?";

			HttpPost httpPost = new HttpPost(jsonurl);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			System.out.println("请求考点url:" + httpPost.getURI().toURL().toString()
					+ "考试id：" + ksid + "考点id：" + kqid);
			HttpClient httpclient = AppList.getNewHttpClient();
			// Copies each cookie in KWTApp.cookies into this client's cookie store before the
			// request.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);

			// The body is read before the status is checked, so it is consumed even on a failing
			// response.
			String temp = EntityUtils.toString(response.getEntity());
			int status_code = 0;
			status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {

				System.out.println("考区列表" + status_code + "  " + temp);
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(temp);
				// Expected shape: errorCode, errorMessage and a result object holding parent and
				// childs; a non-zero errorCode stops with only the back entry.
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error != 0) {
					return newslist;
				} else {
					jb = jb.getJSONObject("result");

					// getString returns the text "null" for a JSON null parent, which is how an
					// empty result is detected here.
					if (jb.getString("parent").equalsIgnoreCase("null")) {
						errormes = "没有相关数据";
						return newslist;
					}
					
					JSONObject jObj = jb.getJSONObject("parent");
					// fkq is replaced only after the parent check has passed.
					fkq = new HashMap<String, Object>();

					fkq.put("id", jObj.getString("id"));
					kaoquname = jObj.getString("name");
					fkq.put("name", jObj.getString("name"));
					fkq.put("parentid", jObj.getString("parentid"));
					fkq.put("lng", jObj.getString("lng"));
					fkq.put("lat", jObj.getString("lat"));
					fkq.put("kd", jObj.getString("kd"));

					jArr = jb.getJSONArray("childs");
					// An empty childs array returns just the back entry, with a no-data message.
					if (jArr.toString().equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						return newslist;
					}
					
					if (jArr != null && jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> exam = new HashMap<String, Object>();
							JSONObject jObj1 = jArr.getJSONObject(i);
							// Children with a zero lat or lng are logged and left out of the list.
							if (jObj1.getDouble("lat") == 0
									|| jObj1.getDouble("lng") == 0) {
								Log.v("KWT",
										"无效数据：" + jObj1.getString("name"));
								continue;
							}
							exam.put("id", jObj1.getString("id"));
							exam.put(
									"name",
									jObj1.getString("lng").equalsIgnoreCase(
											"0") ? jObj1.getString("name")
											+ "(无效坐标)" : jObj1
											.getString("name"));
							exam.put("parentid", jObj1.getString("parentid"));
							exam.put("lng", jObj1.getString("lng"));
							exam.put("lat", jObj1.getString("lat"));
							exam.put("kd", jObj1.getString("kd"));
							newslist.add(exam);

						}
					}
				}

			} else {
				errormes = "获取考点信息失败！";
			}

		} catch (Exception e) {
			System.out.println("get kaoshiarea error happened  ");
			errormes = "获取考区失败！";
			e.printStackTrace();
		}
		return newslist;
	}

	/**
	 * Marker layer whose item indices line up with overlaypoints; tapping a marker shows the
	 * shared bubble, tapping the empty map hides it.
	 */
	public class MyOverlay extends com.baidu.mapapi.map.ItemizedOverlay {

		/**
		 * 构造函数
		 * 
		 * @param marker
		 *            Marker drawable
		 * @param mapView
		 *            Map view
		 */
		public MyOverlay(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// first hide old pop
			if (pop != null) {
				pop.hidePop();
			}
			return false;
		}

		@Override
		public boolean onTap(int index) {
			// 更新泡泡位置
			final int itemindex = index;
			OverlayItem item = getItem(index);
			GeoPoint pt = item.getPoint();
			mMapView.getController().animateTo(pt);
			// For an entry with kd "0", the first text drills into it like a list tap and the
			// second opens KDfun.
			if (overlaypoints.get(index).get("kd").toString()
					.equalsIgnoreCase("0")) {// 0表示是考区
				// 不是考点
				content1.setText(item.getSnippet());
				content2.setText("详情");
				content1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						kaoquname = overlaypoints.get(itemindex).get("name")
								.toString();
						kqid = overlaypoints.get(itemindex).get("id").toString();
						// Pushes the current parent's id, so the back entry returns to this level.
						lastpid.add(fkq.get("id").toString());
						drawPoints();

						if (pop != null) {
							pop.hidePop();
						}

					}
				});

				content2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
						it2.putExtra("kd", overlaypoints.get(itemindex).get(
								"kd").toString());

						it2.putExtra("kdname", overlaypoints.get(itemindex)
								.get("name").toString());
						// Here kdid is "0" and the entry's own id is passed as kqid.
						it2.putExtra("kdid", "0");
						it2.putExtra("rid", overlaypoints.get(itemindex)
								.get("id").toString());
						it2.putExtra("ksname", getIntent().getStringExtra(
								"ksname"));
						it2.putExtra("kqid", overlaypoints.get(itemindex).get(
								"id").toString());
						it2.putExtra("ksid", ksid);
						it2.putExtra("jc", ksjc);
						it2.putExtra("kqname", kaoquname);
						startActivity(it2);
						if (pop != null) {
							pop.hidePop();
						}

					}
				});

			} else {
				// For other entries both texts open KDfun for the tapped entry, with the current
				// parent's id as kqid.
				content1.setText(kaoquname);
				content2.setText(item.getSnippet());

				content1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
						it2.putExtra("kd", overlaypoints.get(itemindex).get(
								"kd").toString());

						it2.putExtra("kdname", overlaypoints.get(itemindex)
								.get("name").toString());
						it2.putExtra("kdid", overlaypoints.get(itemindex).get(
								"id").toString());
						it2.putExtra("rid", overlaypoints.get(itemindex)
								.get("id").toString());
						it2.putExtra("ksname", getIntent().getStringExtra(
								"ksname"));
						it2.putExtra("kqid", fkq.get("id").toString());
						it2.putExtra("ksid", ksid);
						it2.putExtra("jc", ksjc);
						it2.putExtra("kqname", kaoquname);
						startActivity(it2);

						if (pop != null) {
							pop.hidePop();
						}

					}
				});

				content2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent it2 = new Intent(KaoshiPlace.this, KDfun.class);
						it2.putExtra("kd", overlaypoints.get(itemindex).get(
								"kd").toString());

						it2.putExtra("kdname", overlaypoints.get(itemindex)
								.get("name").toString());
						it2.putExtra("kdid", overlaypoints.get(itemindex).get(
								"id").toString());
						it2.putExtra("rid", overlaypoints.get(itemindex)
								.get("id").toString());
						it2.putExtra("ksname", getIntent().getStringExtra(
								"ksname"));
						it2.putExtra("kqid", fkq.get("id").toString());
						it2.putExtra("ksid", ksid);
						it2.putExtra("jc", ksjc);
						it2.putExtra("kqname", kaoquname);
						startActivity(it2);
						if (pop != null) {
							pop.hidePop();
						}

					}
				});
			}
			if (pop != null) {
				// The bubble is shown at the tapped point with the listeners just set.
				pop.showPopup(viewCache, pt, 32);
			}

			// Returning true consumes the tap.
			return true;
		}
	}

	public class locationOverlay extends MyLocationOverlay {
		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			// 拦截点击事件
			return true;
		}
	}

	/**
	 * Called from doInBackground in drawPoints, so the wait below holds up the worker thread, not
	 * the UI thread, until the spinner is visible.
	 */
	public void showProDialog(final String mes) {

		// The dialog is built on a new thread. Looper.prepare gives that thread a message queue,
		// and Looper.loop keeps it running while the dialog is shown. pdialog is assigned on this
		// thread, and the caller waits until it shows, so onPostExecute finds it set.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(KaoshiPlace.this);
				// Dismissal, from onPostExecute or from the user cancelling, quits this looper so
				// Looper.loop returns and the helper thread ends.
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
			// If interrupted, the caller continues without waiting for the dialog.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a new AsyncTask: the worker shows the spinner and replaces points through
	 * getExamPoint, then onPostExecute closes the spinner and draws on the UI thread. kqid and
	 * lastpid must be set before the call, because the worker reads them.
	 */
	public void drawPoints() {
		AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				// Closes and forgets the spinner before drawing; the null check covers a dialog
				// that was never assigned.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				drawPointMap();
			}

			@Override
			protected Void doInBackground(Void... params) {
				showProDialog("正在获取信息请稍后...");
				// Assigned on the worker thread; drawPointMap reads it only afterwards, in
				// onPostExecute.
				points = getExamPoint(ksid, kqid);
				return null;
			}

		};
		mytask.execute();

	}
}
