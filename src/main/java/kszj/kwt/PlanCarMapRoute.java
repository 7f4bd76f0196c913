/*
 * Shows where a plan's vehicle is on a Baidu map and keeps that view updated. onCreate reads the
 * device and plan extras, builds the info panel (init) and the popup (createPaopao), then
 * asyncGetDevInfo fetches the device's last point off the UI thread, looks up its address, draws a
 * marker and starts the timer. setTimer runs asyncUpdatePoint at once and then every 30 seconds;
 * that call fetches GPS records (getGpsPoint, getPoints, formPoints), redraws a line and a marker,
 * and chains AddrTask to fill in the address and show the popup. Background threads write the
 * shared fields lat, lng, creatOn, lasttime, planstrpoint and points, and UI callbacks read them.
 * isStop and timer decide whether updates run; the back key, the back button, the replay button
 * and onPause change them.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zenretec.baidumap.BMapUtil;
import com.zenretec.kscalendar.PlanrePlay;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanCarMapRoute extends Activity {

	private String planid;
	private TextView planName, sour_dest, curtime, curlocation;
	private LinearLayout carinfo;
	private Button planReplay, showInfo;
	/**
	 * lasttime is sent as the d parameter of each GPS request and starts empty. Only the isfirst
	 * branch of getPoints rewrites it, using the last record's CreatedOn with its space replaced
	 * by a comma.
	 */
	private String deviceid,planname,source_dest,creatOn,pointaddr,lasttime="";
	private String errormes="";
	/**
	 * Records whether the info panel (carinfo) is visible; each press of showInfo flips it.
	 */
	private boolean isinfoshow=true;
	private PopupOverlay pop = null;
	private TextView popupTitleText = null;
	private TextView popupMessageText = null;
	private View viewCache = null;
	private MapView mMapView;
	private AlertDialog dialog;
	private String planstrpoint;
	private List<GeoPoint> points;
	private Timer timer;
	/**
	 * When true, the timer task skips asyncUpdatePoint. onCreate and onResume clear it; the back
	 * key, the back button and the replay button set it.
	 */
	private boolean isStop =false;
	private MapController mMapController;
	/**
	 * lat and lng hold the newest position, and 0.0 means none yet, which onResume and getAddress
	 * check. getPoints stores them with the fixed offsets added, while asyncGetDevInfo stores the
	 * server values unchanged and copies them into latsource and lngsource.
	 */
	private Double lat=0.0,lng=0.0,latsource=0.0,lngsource=0.0;
	private Thread mThread;
	

	/**
	 * Looks up the address for the current lat and lng off the UI thread, then writes the time and
	 * address into the panel and the popup. The popup opens at the newest point only when the
	 * address is non-empty, points is non-empty and pop has not been nulled on exit.
	 */
	public class AddrTask extends AsyncTask<Void, Void, Void> {		
		@Override
		protected void onPostExecute(Void result) {
try{
			// 此处进行UI Update操作，设置主线程UI
				curtime.setText("时间：" + creatOn);
				curlocation.setText("位置：" + planstrpoint);
				popupMessageText.setText(planstrpoint);
			// 弹出popup窗口
				if (planstrpoint != null && planstrpoint.length() != 0
						&& points != null && points.size() != 0 && pop != null) {
					pop.showPopup(viewCache, points.get(points.size() - 1), 32);
				}
}catch(Exception e){e.printStackTrace();}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 此处进行后台耗时工作
			planstrpoint = getAddress(lat,lng);
	
			return null;
		}

	}

	/**
	 * Runs one refresh cycle: it fetches points in the background, redraws on the UI thread, then
	 * starts AddrTask. A null points (a "[]" response) skips the redraw entirely. An empty
	 * non-null list throws at the index lookup after clearClick has already emptied the map, and
	 * the catch absorbs that.
	 */
	public void asyncUpdatePoint() {
		// 异步更新路径信息
		AsyncTask<Void, Void, Void> mytAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {
try{
				if (points != null ) {
					// Clearing every overlay first means each cycle redraws the line and marker
					// from scratch rather than stacking copies on top of old ones.
					clearClick();
					// 在前面获取到的point点处增加一个覆盖物Poi
					GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mMapView);
					mMapView.getOverlays().add(graphicsOverlay);
					// The line runs through all fetched points in order, and the marker added
					// below sits on the last, newest one.
					graphicsOverlay.setData(BMapUtil.drawLine(points));
					OverlayItem item =null;
					MarkerOverlay mapOverlay = new MarkerOverlay(getResources()
							.getDrawable(R.drawable.marker_nomal), mMapView);
					
					 item = new OverlayItem(points.get(points.size()- 1),"", "");
					mapOverlay.addItem(item);
	                mMapView.getOverlays().add(mapOverlay);
					mMapController.setZoom(17f);
					mMapController.animateTo(points.get(points.size()-1));
					mMapView.refresh();
					
					// The address lookup starts only after the map has been redrawn, so the new
					// position shows before the slower geocoding finishes.
					AddrTask addr = new AddrTask();
					addr.execute();
				}
}catch(Exception e){e.printStackTrace();}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// 此处进行后台耗时工作
				// 根据设备号获取当前位置信息
				points = formPoints(getGpsPoint(deviceid, lasttime, false));
				return null;
			}

		};
		mytAsyncTask.execute();
	}

	/**
	 * The back key sets isStop, cancels the timer and finishes. It also nulls pop so that a
	 * pending AddrTask or a marker tap cannot open the popup. Other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isStop =true;
			pop=null;
			if(timer!=null){timer.cancel();}
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KWTApp app = (KWTApp) this.getApplication();
        // The map manager is created once and kept on the application object, so later instances
        // of this activity reuse it.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(new KWTApp.MyGeneralListener());

        }
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//写在setcontentView之前//隐藏标题
		setContentView(R.layout.plancarmap);
		// 接受上一activity传过来的数据
		try{
			isStop=false;
		deviceid = this.getIntent().getStringExtra("gpsnum");
		planid = this.getIntent().getStringExtra("planid");
		planname = this.getIntent().getStringExtra("planname");
		source_dest = this.getIntent().getStringExtra("source_dest");
		// 直接获取地图控制句柄
		mMapView = (MapView) findViewById(R.id.mapview1);
		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		mMapController = mMapView.getController();
		// 显示内置缩放控件
		mMapView.setBuiltInZoomControls(true);
		// 设置地图zoom级别
		mMapController.setZoom(17);
		// init needs the inflated layout, and createPaopao needs mMapView already assigned, so
		// both must follow the lines above.
		init();
		createPaopao();
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在解析地理位置！");

    // Its onPostExecute calls setTimer. Because setTimer cancels any previous timer, the one
    // already started by onResume is replaced rather than doubled.
    asyncGetDevInfo();
		}catch(Exception e){e.printStackTrace();}

	}

	// 处理获取到的point信息，将坐标加上固定的偏移值
	public static List<GeoPoint> formPoints(
			ArrayList<HashMap<String, Object>> points) {
		List<GeoPoint> poly = null;
		if (points == null) {
			return poly;
		} else {
			poly = new ArrayList<GeoPoint>();
			for (int i = 0; i < points.size(); i++) {
				double lat = Double.parseDouble(points.get(i).get("Latitude").toString()) + 0.006;
				double lng = Double.parseDouble(points.get(i).get("Longitude").toString()) + 0.0065;
				GeoPoint p = new GeoPoint((int) (lat * 1e6),
						(int) (lng * 1e6));
				poly.add(p);
			}
			return poly;
		}
	}
	/**
	 * Stopping the timer here halts network polling while the activity is in the background;
	 * onResume starts it again.
	 */
	@Override
	protected void onPause() {
		mMapView.onPause();
		if(timer!=null){timer.cancel();}
		super.onPause();
	}

	/**
	 * onResume also runs right after onCreate, so polling begins before asyncGetDevInfo returns.
	 * The map recentres only once a non-zero position is known.
	 */
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		// 执行计划的定时提醒
		try{
		mMapController.setZoom(17f);
		if(lat!=0.0&&lng!=0.0){
		mMapController.animateTo(new GeoPoint((int)(lat*1E6), (int)(lng*1E6)));}
		isStop=false;
		setTimer();
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	protected void onDestroy() {
		// Forwards lifecycle events to the MapView, as do onPause, onResume and the save and
		// restore methods.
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

	/**
	 * 根据设备号获取点位列表
	 * 
	 * @param DeviceID
	 * @param starttime
	 * @param isfirst
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint(String DeviceID,
			String starttime, boolean isfirst) {
         //采用HTTPOST方式获取车辆位置信息，向其传递参数 
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		try {
			// The device id and start time are concatenated into the query string without URL
			// encoding.
			String url = "http://gps.example:8085/GpsPhone/gps.aspx?DeviceID="+DeviceID+"&d="+starttime;
			System.out.println("计划"+url);
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			
			// 服务器响应码
			int status_code = response.getStatusLine().getStatusCode();
			// A non-200 status returns the empty list. getPoints can return null only for a "[]"
			// body.
			if (status_code == 200) {
				System.out.println("gpsPoints" + status_code + "  " + str);
				pointlist = getPoints(str,isfirst);
			}
		} catch (Exception e) {
			System.out.println("getgpspoint error happened  ");
			// This runs on a background thread, so the Toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "获取GPS信息失败！",
							Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}
		// 获取gps点位json 并转换为list 返回
		return pointlist;
	}
	
	/**
	 * Parses a JSON array of GPS records into maps. A "[]" body returns null so callers can tell
	 * "no data" apart from an empty list. With isfirst, only the last record is kept and lasttime
	 * is updated; otherwise every record is kept. For a non-empty array, lat, lng and creatOn are
	 * then taken from the last kept record. If parsing fails, the records collected so far are
	 * returned.
	 */
	public ArrayList<HashMap<String, Object>> getPoints(String str,boolean isfirst){
		
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		if (str.equalsIgnoreCase("[]")) {
			return null;
		} else {
			try {
				JSONArray jArr = new JSONArray(str);

				if (jArr.length() > 0) {
					if(isfirst){
						HashMap<String, Object> point = new HashMap<String, Object>();
						JSONObject jObj = jArr.getJSONObject(jArr.length()-1);
						point.put("id", jObj.getInt("id"));
						point.put("DeviceID", jObj.getString("DeviceID"));
						point.put("Latitude", jObj.getString("Latitude"));
						point.put("Longitude", jObj.getString("Longitude"));
						point.put("State", jObj.getString("State"));
						point.put("ErrCode", jObj.getString("ErrCode"));
						point.put("speed", jObj.getString("speed"));
						point.put("Direction", jObj.getString("Direction"));
						point.put("CreatedOn", jObj.getString("CreatedOn"));
						point.put("GST", jObj.getString("GST"));
						pointlist.add(point);
						lasttime = jObj.getString("CreatedOn").replace(" ", ",");
						System.out.println(lasttime);
					}else{
					for (int i = 0; i < jArr.length(); i++) {
						HashMap<String, Object> point = new HashMap<String, Object>();
						JSONObject jObj = jArr.getJSONObject(i);

						point.put("id", jObj.getInt("id"));
						point.put("DeviceID", jObj.getString("DeviceID"));
						point.put("Latitude", jObj.getString("Latitude"));
						point.put("Longitude", jObj.getString("Longitude"));
						point.put("State", jObj.getString("State"));
						point.put("ErrCode", jObj.getString("ErrCode"));
						point.put("speed", jObj.getString("speed"));
						point.put("Direction", jObj.getString("Direction"));
						point.put("CreatedOn", jObj.getString("CreatedOn"));
						point.put("GST", jObj.getString("GST"));
						pointlist.add(point);
					}
					}
                   //更新datetime和纬度经度信息
					lat = Double.parseDouble(pointlist.get(pointlist.size()-1).get("Latitude").toString())+0.006;
					lng = Double.parseDouble(pointlist.get(pointlist.size()-1).get("Longitude").toString())+0.0065;
					creatOn = pointlist.get(pointlist.size()-1).get("CreatedOn").toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 获取gps点位json 并转换为list 返回
		return pointlist;
		}


	/**
	 * Reverse-geocodes a position into a formatted address. A 0.0 in either coordinate returns ""
	 * without any request. The offsets are taken off the local parameters only, so the fields stay
	 * unchanged; for example, 31.206 is sent as 31.2.
	 */
	public String getAddress(Double lat, Double lng) {
		String place = "";
		   if(lat!=0.0&&lng!=0.0){
		try {
			//减去固定差值
			 lat = lat-0.006;
			 lng = lng-0.0065;
			HttpPost httpPost = new HttpPost(
					"http://maps.googleapis.com/maps/api/geocode/json?latlng="
							+ lat + "," + lng + "&sensor=false&language=Zh-cn");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			// A non-200 status leaves place as "". An empty results array makes get(0) throw a
			// JSONException, which yields the fallback text and a Toast.
			if (status_code == 200) {
				try {
					JSONArray jArray = new JSONArray();
					JSONObject jb = new JSONObject(str);
					jArray = jb.getJSONArray("results");
					JSONObject jobj = (JSONObject) jArray.get(0);
					place = jobj.get("formatted_address").toString();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "暂时解析不到地理位置坐标！", Toast.LENGTH_SHORT).show();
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
		}}
		else{
			place="";
		}
		return place;
	}
	
	/**
	 * Sends a signed form POST for the points since starttime. sig is Login.getMD5Str over the
	 * same values joined in a fixed order; requestMobile and sig themselves are sent but not part
	 * of that string. The method shows Toasts directly, so it must run on a thread with a Looper.
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint2(String DeviceID,
			String starttime, boolean isfirst) {
		// 采用post方式发送请求，添加请求参数
		// 添加到POST
		String api_key = "android";
		String call_id = "1310544496";

		String format = "json";
		String method = "plan/GetPoints";
		String session_key = Login.sessionKey;
		String verson = "v=0.1";
		String sig = Login.getMD5Str("api_key=" + api_key + "&call_id=" + call_id
				+ "&d=" + starttime + "&DeviceID=" + DeviceID + "&format="
				+ format + "&method=" + method + "&session_key=" + session_key
				+ "&" + verson + "&YOUR_API_SECRET");
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("api_key", api_key));
			params.add(new BasicNameValuePair("call_id", call_id));
			params.add(new BasicNameValuePair("d", starttime));
			params.add(new BasicNameValuePair("DeviceID", DeviceID));
			params.add(new BasicNameValuePair("format", format));

			// 添加请求方式
			params.add(new BasicNameValuePair("method", method));
			params.add(new BasicNameValuePair("requestMobile", "true"));
			params.add(new BasicNameValuePair("session_key", session_key));
			params.add(new BasicNameValuePair("sig", sig));
			params.add(new BasicNameValuePair("v", "0.1"));

			String url = "http://kwt.example:8080/v0.1/";
			HttpPost httpPost = new HttpPost(url + "plan/GetPoints?");
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			// 服务器响应码
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("gps列表" + status_code + "  " + str);
			JSONArray jArr = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			String errorMessage = jb.getString("errorMessage");
			// errorCode 0 passes the whole body to getPoints. Any other code shows the server
			// message and returns null. Any exception shows a Toast and is rethrown as a
			// RuntimeException.
			if (error == 0) {
				System.out.println("gpsPoints" + status_code + "  " + str);
				pointlist = getPoints(str,isfirst);
			} else {
				final Toast toast = Toast.makeText(getApplicationContext(),
						"获取gpspoint失败!" + "errorCode: " + errorMessage,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				pointlist = null;
			}
		} catch (Exception e) {
			System.out.println("getgpspoint error happened  ");
			Toast.makeText(getApplicationContext(), "获取GPS信息失败！",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// 获取gps点位json 并转换为list 返回
		return pointlist;
	}

	
	/**
	 * Cancelling first keeps a single timer alive. The task runs at once and then every 30000 ms
	 * on the timer's thread, and only starts asyncUpdatePoint there; the fetch itself happens in
	 * that AsyncTask.
	 */
	public void setTimer() {
		// 定时任务，定时更新信息
		if(timer!=null){timer.cancel();}
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if(!isStop){asyncUpdatePoint();}
			}
		};
		timer.schedule(task, 0, 30 * 1000);

	}
	
	/**
	 * Loads the device's last point and address in the background, then draws a single marker on
	 * the UI thread. If getDevInfo returned null, lat and lng keep their earlier values (0.0 on
	 * the first run) and the marker is placed there.
	 */
	public void asyncGetDevInfo(){
		AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPostExecute(Void result) {
				mMapController.animateTo(new GeoPoint((int)(lat*1E6), (int)(lng*1E6)));
				 List<GeoPoint> poly = new ArrayList<GeoPoint>();
				 OverlayItem item = null;
					poly.add(new GeoPoint((int) (lat*1E6), (int) (lng*1E6)));
				    clearClick();
					MarkerOverlay mapOverlay3 = new MarkerOverlay(getResources()
							.getDrawable(R.drawable.marker_nomal), mMapView);
					item = new OverlayItem(poly.get(poly.size() - 1), "", "");
					mapOverlay3.addItem(item);
					mMapView.getOverlays().add(mapOverlay3);
					mMapController.animateTo(poly.get(poly.size() - 1));
					curtime.setText("时间：" + creatOn);
					curlocation.setText("位置：" + planstrpoint);
					mMapView.refresh();
					// Polling starts only after the first position is drawn.
					setTimer();
			}
			@Override
			protected Void doInBackground(Void... params) {
				
				HashMap<String, Object> data = getDevInfo();
				if(data!=null){
					try{
					SimpleDateFormat fm = new SimpleDateFormat("yy-MM-dd,HH:mm:ss");
					// The server sends seconds and SimpleDateFormat expects milliseconds; for
					// example, 60 becomes 60000, which is one minute after the epoch.
					long time = Long.parseLong(data.get("lasttime").toString()) * 1000;
					creatOn = fm.format(time);
					 lat = Double.parseDouble(data.get("lat").toString());
					 lng = Double.parseDouble(data.get("lng").toString());
					 latsource=lat;
					 lngsource=lng;
					if (lat != 0 && lng != 0){
						System.out.println("lat ="+String.valueOf(lat)+"lng="+String.valueOf(lng));
						planstrpoint = getAddress(lat, lng);
						System.out.println("获取到地理位置:"+planstrpoint);
					    }
					}catch(Exception e){
						e.printStackTrace();
						System.out.println(e.getLocalizedMessage());
					}
				}
				return null;
			}
			
		};
		mytask.execute();
	}
	
	
	/**
	 * Asks the server for the device's last point and returns its lat, lng and lasttime, or null.
	 * Every null path sets errormes: to the server message, to "没有相关数据" when result is an empty
	 * string, or to a generic failure text on a non-200 status or an exception.
	 */
	public HashMap<String, Object> getDevInfo() {
		// 采用post方式发送请求，添加请求参数
		// 添加到POST
		HashMap<String, Object> dev=new HashMap<String, Object>();
		try {

			HttpPost httpPost = new HttpPost(Login.newurl+"trackcarlastpoint?device="+deviceid+"&type="+"plan");
			System.out.println(Login.newurl+"trackcarlastpoint?device="+deviceid);
			HttpClient httpclient=AppList.getNewHttpClient();
			// 设置session管理cookie
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			// 服务器响应码
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				System.out.println("设备信息re：" + status_code + "  " + str);
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// getString returns an object result as its JSON text, so only an empty-string
					// result matches here.
					if(jb.getString("result").equalsIgnoreCase("")){errormes="没有相关数据";return null; }
					JSONObject jObj = jb.getJSONObject("result");
					dev.put("lat",jObj.getDouble("lat"));
					dev.put("lng",jObj.getDouble("lng"));
					dev.put("lasttime", jObj.getLong("lasttime"));
					return dev;
				} else {
					return null;
				}

			} else {
				errormes = "获取设备信息失败！";
				return null;

			}
		} catch (Exception e) {
			System.out.println("get planinfo error happened  ");
			errormes = "获取设备信息失败！";
			e.printStackTrace();
			dev = null;
		}
		return dev;
	}
	
	public void init(){
		carinfo=(LinearLayout)findViewById(R.id.infolayout);
		planName = (TextView) findViewById(R.id.planname);
		sour_dest = (TextView) findViewById(R.id.source_dest);
		curtime = (TextView) findViewById(R.id.curtime);
		curlocation = (TextView) findViewById(R.id.curlocation);

		showInfo = (Button) findViewById(R.id.showinfo);
		planReplay = (Button) findViewById(R.id.planreplay);
		planReplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only isStop is set; the timer keeps running until this activity's onPause, which
				// follows when PlanrePlay comes to the front.
				isStop =true;
				Intent it = new Intent(PlanCarMapRoute.this,
						PlanrePlay.class);
				// 传递deviceid和planid
				it.putExtra("deviceId", deviceid);
				it.putExtra("planid", planid);
				startActivity(it);
			}

		});
		showInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isinfoshow) {
					isinfoshow = false;
					carinfo.setVisibility(LinearLayout.GONE);

				} else {
					isinfoshow = true;
					carinfo.setVisibility(LinearLayout.VISIBLE);
				}

			}

		});
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Performs the same shutdown as the back key in onKeyDown.
				isStop =true;
				pop=null;
				if(timer!=null){timer.cancel();}
					finish();
			}

		});
		planName.setText("计划名称：" + planname);
		sour_dest.setText("起始点：" + source_dest);
		curtime.setText("时间：正在获取信息...");
		curlocation.setText("位置：正在获取信息...");
		// Alpha runs from 0 to 255, so 60 leaves the panel background about 24% opaque.
		carinfo.getBackground().setAlpha(60);
		// 设置标题栏
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(planname);
	}
	
	//验证手机号码
	public static boolean isPhoneNumberValid(String phoneNumber) {
	    boolean isValid = false;
	    String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
	    String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
	    CharSequence inputStr = phoneNumber;
	   
		Pattern pattern = Pattern.compile(expression);
	    Matcher matcher = pattern.matcher(inputStr);
	    Pattern pattern2 = Pattern.compile(expression2);
	    Matcher matcher2 = pattern2.matcher(inputStr);
	    if(matcher.matches()||matcher2.matches()){
	        isValid = true;
	    }
	    return isValid;
}
	/**
	 * Removes every overlay, including the route line and all markers, and hides the popup. Both
	 * refresh cycles rely on this before redrawing.
	 */
	public void clearClick() {	

		if (mMapView.getOverlays() != null) {
			mMapView.getOverlays().clear();
		}
		if (pop != null) {
			pop.hidePop();
		}
		mMapView.refresh();
	}
	
	
	/**
	 * Builds the popup once: the title is fixed, and AddrTask later replaces the "Loading..."
	 * message. pop is bound to mMapView, so this must run after the map view is assigned. The
	 * click listener only logs.
	 */
	public void createPaopao() {

		viewCache = getLayoutInflater().inflate(R.layout.popview,
				null);
		popupTitleText = (TextView) viewCache.findViewById(R.id.content);
		popupMessageText = (TextView) viewCache.findViewById(R.id.content2);
		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
				Log.v("click", "clickapoapo");

			}
		};

		popupTitleText.setText("当前位置");
		popupMessageText.setText("Loading...");
		pop = new PopupOverlay(mMapView, popListener);

	}
	/**
	 * Marker layer whose taps open the shared popup at the tapped item.
	 */
	public class MarkerOverlay extends ItemizedOverlay {
		public MarkerOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			OverlayItem item = getItem(index);
			if(pop!=null){
			pop.showPopup(viewCache, item.getPoint(), 32);
			}
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			if (pop != null) {
				pop.hidePop();
				
			}
			return false;
		}

	}
	
}
