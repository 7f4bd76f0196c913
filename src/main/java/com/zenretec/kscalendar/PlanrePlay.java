/*
 * Replays a device's recorded positions for a plan on a Baidu map, advancing one step per second.
 * init reads the device and plan ids from the launching intent, and asyncGetPoints fetches the
 * plan's start and end times and then the points between them over HTTP POST, reusing the app's
 * shared cookies. The points are turned into GeoPoints and playback starts. A worker thread from
 * planPlay posts message 0 on each tick so the handler redraws the map at index page, then posts
 * message 1 to put the buttons back in the stopped state. page, isPause, playspeed, playGen and
 * both point lists are shared between the UI thread, the worker thread and the AsyncTask. A
 * settings screen started for result can return new times, which triggers a refetch.
 */
package com.zenretec.kscalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zenretec.baidumap.BMapUtil;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.kaowu.personmanage.RePlaySettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlanrePlay extends Activity implements View.OnClickListener{
	
	private MapView mMapView;
	private MapController mMapController;
	private Button back;
	private ImageView setting;
	private ImageButton reset,slowdown,playsource,gofase;
	/**
	 * playspeed is an exponent, not a rate: each tick moves forward 2^playspeed points. It is
	 * clamped to SpeedMin..SpeedMax (1..6), so a step is 2 to 64 points, and reset puts it back to
	 * SpeedInit.
	 */
	private int playspeed = 1,SpeedInit = 1,SpeedMin = 1,SpeedMax = 6 ;
	/**
	 * Index of the point being shown, valid in both planpoints and sourcepoints; pausing keeps it
	 * so play resumes from here.
	 */
	private int page = 0;
	private ProgressDialog pdialog;
	private TextView currentTime;
	private List<GeoPoint> planpoints=null;
	/**
	 * True whenever no playback should run; the worker loop checks it on every tick.
	 */
	private boolean isPause = true;
	/**
	 * Each planPlay call takes a new value; a worker keeps running only while its captured value
	 * still matches, so starting playback again retires the older thread. volatile makes the UI
	 * thread's update visible to workers.
	 */
	private volatile int playGen = 0;
	/**
	 * Raw server records in the same order as planpoints; only their createdon timestamps are read
	 * during playback.
	 */
	private ArrayList<HashMap<String, Object>> sourcepoints;
	/**
	 * Message from the latest network call, shown as a toast when no points were loaded.
	 */
	private String planStart="",planEnd="",errormes="",deviceId="",planId="";
	private int plantag = 0;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	reset();
			finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
   
	 @Override
		public void onBackPressed() {
		   reset();
		   this.finish();
			super.onBackPressed();
		}
	 @Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// resultCode 1 comes from the settings screen; the points are fetched again only when
			// start or end actually changed, but reset stops the current playback either way.
			if (resultCode == 1) {
				if (data == null) {
					Toast.makeText(PlanrePlay.this, "设置失败请重新设置", Toast.LENGTH_SHORT).show();
				} else {
					Bundle bundle = data.getBundleExtra("data");
					if( !planStart.equalsIgnoreCase(bundle.getString("planstart")) ||
							 !planEnd.equalsIgnoreCase(bundle.getString("planend"))){
						planStart=bundle.getString("planstart");
						planEnd = bundle.getString("planend");
						asyncGetPoints(false);
					}
					reset();
				}
			}
		}
		@Override
		protected void onPause() {
			mMapView.onPause();
			// Setting isPause lets the worker thread end at its next check, so playback does not
			// continue while the activity is hidden.
			isPause = true;
			super.onPause();
		}
		@Override
		protected void onResume() {
			mMapView.onResume();
			super.onResume();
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
			KWTApp app = (KWTApp) this.getApplication();
			// The map manager lives on the application object and is created once; it is set up
			// here before setContentView inflates the map view.
			if( app.mBMapMan == null ){
				app.mBMapMan = new BMapManager(getApplicationContext());
				app.mBMapMan.init( new KWTApp.MyGeneralListener());
		    }
			
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.planreplay);
			mMapView = (MapView) findViewById(R.id.mapview1);
			mMapController = mMapView.getController();
			mMapView.setBuiltInZoomControls(true);
			mMapController.setZoom(15);
			init();
		}

		/**
		 * Starts a background loop at index. Speed changes made during playback apply on the next
		 * step, because playspeed is read again each iteration.
		 */
		public void planPlay(final int index) {
			final int gen = ++playGen;
			isPause = false;
			Thread t = new Thread() {
				public void run() {
					// isPause stops this thread, and a newer planPlay call supersedes it. Either
					// ends the loop at its next check, up to one second later.
					int currentindex = index;
					int count = planpoints.size();
					while (currentindex < count && !isPause && gen == playGen) {
						if(isPause)
							return;
						Message mes = new Message();
						mes.what = 0;
						myhandler.sendMessage(mes);
						page = currentindex;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Example: with playspeed 3 and index 0, the shown indices are 0, 8, 16, …
						// until count is reached.
						currentindex+=(int)Math.pow(2, playspeed);
					}
					if (gen != playGen)
						return;
					// Message 1 is sent when the loop ends, whether it ran out of points or was
					// paused, unless a newer playback has started.
					Message mes = new Message();
					mes.what = 1;
					myhandler.sendMessage(mes);
				}
			};
			t.start();
		}

		/**
		 * Built as an activity field on the main thread, so handleMessage runs there and may touch
		 * views and the map.
		 */
		private Handler myhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:  
					try {
						// All overlays are cleared on every tick, so the map ends up holding only
						// this tick's line and single marker.
						clearClick();
						GraphicsOverlay myLineLayer = new GraphicsOverlay(mMapView);
						mMapView.getOverlays().add(myLineLayer);
						// The line comes from BMapUtil.drawLine, which receives the whole point
						// list and the current index.
						myLineLayer.setData(BMapUtil.drawLine(
								planpoints,page));
						MarkerOverlay markerOverlay = new MarkerOverlay(
								getResources()
										.getDrawable(R.drawable.marker_nomal), mMapView);
						OverlayItem overlayItem = new OverlayItem(planpoints.get(page), "", "");
						markerOverlay.addItem(overlayItem);
						mMapView.getOverlays().add(markerOverlay);
						mMapController.animateTo(planpoints.get(page));
						mMapView.refresh();
						// createdon holds a seconds timestamp, which formTime turns into readable
						// text.
						currentTime.setText("当前时间："+formTime(sourcepoints.get(page).get("createdon").toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						// Rewinds to the first point only when the points ran out (isPause still
						// false); a pause keeps page, so the next play goes on from there.
						if(!isPause)
							page=0;
						isPause = true;
						playsource.setBackgroundResource(R.drawable.play);
						slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
						slowdown.setClickable(false);
						gofase.setBackgroundResource(R.drawable.stepforwarddisable);
						gofase.setClickable(false);						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:	break;
				}
			}
		};

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.back:
				reset();
				finish();
				break;
			case R.id.plansetting:
				Intent it = new Intent(PlanrePlay.this,
						RePlaySettings.class);
				startActivityForResult(it, 1);
				break;
			// Rewinds to the first point; reset stops any running loop and clears the map, so the
			// next play starts from the beginning.
			case R.id.reset:
				page=0;
				reset();//重置
				break;
			// While paused this only greys out the button. While playing it lowers playspeed, e.g.
			// 2 → 1, which equals SpeedMin, so it is clamped there and the button is disabled.
			case R.id.slowdown:
				if(isPause){
					slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
					slowdown.setClickable(false);
				}else{
					slowdown.setBackgroundResource(R.drawable.stepbackward);
					slowdown.setClickable(true);
					playspeed--;
					if(playspeed <= SpeedMin){
						playspeed = SpeedMin;
						slowdown.setClickable(false);
					}else{
						slowdown.setClickable(true);
					}
					Toast.makeText(PlanrePlay.this, "播放速度="+playspeed, Toast.LENGTH_SHORT).show();
				 }
				break;
			case R.id.playorpause:
				// Without times and points there is nothing to play, so the dialog offering the
				// settings screen is shown instead.
				if(!hasdata()){
					showItems();
					break;
				}
				if(isPause){
					// reset clears the map and restores SpeedInit but leaves page alone, so
					// planPlay(page) resumes where a pause left off.
					reset();
					planPlay(page);//回放
					playsource.setBackgroundResource(R.drawable.pause);
					slowdown.setBackgroundResource(R.drawable.stepbackward);
					slowdown.setClickable(true);
					gofase.setBackgroundResource(R.drawable.stepforward);
					gofase.setClickable(true);
				}else{
					// Only flags the pause; the worker sees it within a second and posts message
					// 1, which keeps page.
					isPause = true;
					playsource.setBackgroundResource(R.drawable.play);
					slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
					slowdown.setClickable(false);
					gofase.setBackgroundResource(R.drawable.stepforwarddisable);
					gofase.setClickable(false);
				}
				break;
			case R.id.gofase:
				if(isPause){
					gofase.setBackgroundResource(R.drawable.stepforwarddisable);
					gofase.setClickable(false);
				}else{
					gofase.setBackgroundResource(R.drawable.stepforward);
					gofase.setClickable(true);
					// Example: playspeed 5 → 6, which is SpeedMax, so it stays at 6 and each tick
					// moves 64 points.
					playspeed++;
					if(playspeed < SpeedMax){
						slowdown.setClickable(true);
					}else{
						playspeed = SpeedMax;						
						slowdown.setClickable(false);
					}
					 Toast.makeText(PlanrePlay.this, "播放速度="+playspeed, Toast.LENGTH_SHORT).show();
				}
				break;
			default:break;
			}
		}
		//初始化数据
		public void init(){
			back = (Button) findViewById(R.id.back);
			setting = (ImageView) findViewById(R.id.plansetting);
			reset = (ImageButton) findViewById(R.id.reset);
			slowdown = (ImageButton) findViewById(R.id.slowdown);
			playsource = (ImageButton) findViewById(R.id.playorpause);
			gofase = (ImageButton) findViewById(R.id.gofase);
			currentTime = (TextView) findViewById(R.id.currenttime);
			back.setOnClickListener(this);
			setting.setOnClickListener(this);
			reset.setOnClickListener(this);
			slowdown.setOnClickListener(this);
			playsource.setOnClickListener(this);
			gofase.setOnClickListener(this);
			slowdown.setClickable(true);
			gofase.setClickable(true);
			planStart ="";
			planEnd ="";
			deviceId=getIntent().getStringExtra("deviceId");
			planId = getIntent().getStringExtra("planid");
				slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
				slowdown.setClickable(false);
				gofase.setBackgroundResource(R.drawable.stepforwarddisable);
				gofase.setClickable(false);
			currentTime.setText("");
			plantag = getIntent().getIntExtra("plantag", 0);
			asyncGetPoints(true);
		}
		
		/**
		 * True only when both times are non-empty and differ, case-insensitively, and at least one
		 * point is loaded; any exception counts as no data.
		 */
		public boolean hasdata(){
			boolean ishas = false;
			try {
				if(!planStart.equalsIgnoreCase("")&&!planEnd.equalsIgnoreCase("") 
						&& planpoints != null && planpoints.size()>0 
						&&!planStart.equalsIgnoreCase(planEnd)){
					ishas = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ishas;
		}
		
		/**
		 * Offers the same settings screen as the settings button, with request code 1, so
		 * onActivityResult handles both paths.
		 */
		public void showItems() {
			ArrayList<DialogItem> items = new ArrayList<DialogItem>();
			items.add(new DialogItem("没有数据或没有设置回放时间！",
					R.layout.custom_dialog_title));
			items.add(new DialogItem("设置",
					R.layout.custom_dialog_buttom) {
				@Override
				public void onClick() {
					Intent it = new Intent(PlanrePlay.this,
							RePlaySettings.class);
					startActivityForResult(it, 1);
				}
			});
			items.add(new DialogItem("取消",
					R.layout.custom_dialog_cancel));
			Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
		}
		
		 /**
		  * The dialog is built on a new thread that prepares its own Looper and stays in
		  * Looper.loop. pdialog is the shared field that onPostExecute cancels and clears.
		  */
		 public void showProDialog(final String mes){
		    	Thread t=new Thread(new Runnable(){
					 
					public void run(){
						Looper.prepare();
						pdialog = new ProgressDialog(PlanrePlay.this);
				    	pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					    pdialog.setTitle("");
					    pdialog.setMessage(mes);
					    pdialog.setIndeterminate(false);
					    pdialog.setCancelable(true);
					    pdialog.show();
					    Looper.loop();
					}
				});
		    	t.start();
		  }

	/**
	 * POSTs deviceId, time1 and time2 as a UTF-8 form, with every cookie from KWTApp.cookies
	 * copied into the client. Returns an empty list on a non-200 status, a non-zero errorCode, an
	 * empty result or any exception, and each of these sets errormes; a non-zero errorCode leaves
	 * the server's errorMessage there.
	 */
	public ArrayList<HashMap<String, Object>> getPlanePoint(String deviceId,String time1,String time2){
		System.out.println("计划坐标参数url："+
				Login.newurl
				+ "points?"
				+ "deviceId="
				+ deviceId
				+ "&time1="
				+ time1 
				+ "&time2=" 
				+ time2);
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("deviceId",deviceId));
			params.add(new BasicNameValuePair("time1",time1));
			params.add(new BasicNameValuePair("time2",time2));
			
			HttpPost httpPost = new HttpPost(Login.newurl+"points?");
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpClient httpclient = AppList.getNewHttpClient();
			for(int i=0;i<KWTApp.cookies.size();i++){
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			String str = EntityUtils.toString(response.getEntity());
			int status_code = response.getStatusLine().getStatusCode();
			if(status_code == 200){
				System.out.println("计划坐标："+status_code+"  "+str);
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if(error == 0 ){
					if(jb.getString("result").equalsIgnoreCase("[]")){
						errormes = "没有相关数据";
						return newslist;
					}
					jArr = jb.getJSONArray("result");
					if(jArr.toString().equalsIgnoreCase("[]")){
						errormes = "没有相关数据";
						return newslist;
					}
					JSONObject jObj = null;
					if(jArr != null && jArr.length()>0){
						for(int i = 0; i<jArr.length(); i++){
							HashMap<String, Object> exam = new HashMap<String, Object>();
							jObj = jArr.getJSONObject(i);
							// Records whose lat or lng is exactly zero are logged by name and
							// skipped, so the returned list, and both lists built from it, hold
							// only the kept records.
							if(jObj.getDouble("lat") != 0 && jObj.getDouble("lng") != 0){
								exam.put("deviceid",jObj.getString("deviceid"));
								exam.put("lng", jObj.getString("lng"));
								exam.put("lat", jObj.getString("lat"));
								exam.put("createdon", jObj.getString("createdon"));
								newslist.add(exam);
							}else{
								Log.v("KWT","无效数据："+jObj.getString("name"));
							}
						}
					}
				}
			}else{
				errormes ="获取计划信息失败！";
			}
		} catch (Exception e) {
			System.out.println("get planpoints error happened  ");
			errormes ="获取计划信息点失败！";
			e.printStackTrace();
		}
	return newslist;
}
	/**
	 * doInBackground runs off the UI thread and fills sourcepoints and planpoints. onPostExecute
	 * runs on the UI thread, closes the progress dialog and starts playback from index 0 when
	 * points exist.
	 */
	public void asyncGetPoints(final boolean isfirst){
		AsyncTask<Void, Void, Void> mytask=new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(pdialog!=null){
						pdialog.cancel();
						pdialog.dismiss();
						pdialog=null;
					}
					if(planpoints != null && planpoints.size()>0){
						page=0;
						reset();
						planPlay(page);//回放
					}else{
						Toast.makeText(PlanrePlay.this, errormes, Toast.LENGTH_SHORT).show();
					}
					// These button states are set whether or not points were loaded.
					playsource.setBackgroundResource(R.drawable.pause);
					slowdown.setBackgroundResource(R.drawable.stepbackward);
					slowdown.setClickable(true);
					gofase.setBackgroundResource(R.drawable.stepforward);
					gofase.setClickable(true);
				}catch(Exception e){e.printStackTrace();}
				
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					if(isfirst){
						HashMap<String, Object> gettimes = getPlaneTime(planId);
						// If getPlaneTime returns null this line throws, and the empty catch below
						// leaves the times and both point lists as they were.
						planStart=gettimes.get("starttime").toString();
						planEnd = gettimes.get("endtime").toString();
					}
					sourcepoints= getPlanePoint(deviceId, planStart, planEnd);
					if(sourcepoints != null)
					planpoints = formPoints(sourcepoints);
				} catch (Exception e) {
				}
				return null;
			}
		};
		showProDialog("正在获取信息请稍后...");
		mytask.execute();
	}
	/**
	 * Adds fixed offsets of 0.006 to latitude and 0.0065 to longitude, then converts to integer
	 * microdegrees. Example: lat 30.0 → 30.006 → 30006000. A null list gives null and keeps the
	 * same order as the input.
	 */
	public static List<GeoPoint> formPoints(ArrayList<HashMap<String, Object>> points){
		if(points==null) return null;
		List<GeoPoint> poly=new ArrayList<GeoPoint>();
		GeoPoint p;
		double lat,lng;
		for(int i=0;i<points.size();i++){
			lat=Double.parseDouble(points.get(i).get("lat").toString())+0.006;
			lng=Double.parseDouble(points.get(i).get("lng").toString())+0.0065;
			p=new GeoPoint((int) (lat * 1E6),
					(int) (lng * 1E6));
			poly.add(p);
		}
		return poly;
}
	/**
	 * 根据秒级时间戳，格式化时间
	 * */
	public String formTime(String time){
			// Uses the device's default time zone. A non-numeric value throws
			// NumberFormatException, which reaches the handler's catch.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The server value is in seconds, and SimpleDateFormat takes milliseconds, so it is
			// multiplied by 1000.
			long gettime =Long.parseLong(time)*1000;
			String d = df.format(gettime);
		return d;
	}
	
	/**
	 * Finds the map view again if the field is null, removes every overlay and refreshes; errors
	 * are only logged.
	 */
	public void clearClick() {
		try {
			if (mMapView == null) {
				mMapView = (MapView) findViewById(R.id.mapview1);
			}
			if (mMapView.getOverlays() != null) {
				mMapView.getOverlays().clear();
			}
			mMapView.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Stops playback by setting isPause, restores SpeedInit, disables both step buttons and
	  * blanks the time. It does not touch page, so callers that want a rewind set it themselves.
	  */
	 public void reset(){
		 try {
				clearClick();
				isPause = true;
				playsource.setBackgroundResource(R.drawable.play);
				slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
				slowdown.setClickable(false);
				gofase.setBackgroundResource(R.drawable.stepforwarddisable);
				gofase.setClickable(false);
				currentTime.setText("");
				playspeed = SpeedInit;
			} catch (Exception e) {
				e.printStackTrace();
			}
	 }

	/**
	 * Sends the plan id in the query string. On success it returns id, name, start and the
	 * starttime and endtime longs; on an empty result, a non-zero errorCode, a non-200 status or
	 * any exception it returns null and usually sets errormes.
	 */
	public HashMap<String, Object> getPlaneTime(String planid){
		HashMap<String, Object> plan = new HashMap<String, Object>();
		try {
			HttpPost httpPost = new HttpPost(Login.newurl+"planinfo?id="+planid);
			HttpClient httpclient = AppList.getNewHttpClient();
			for(int i=0;i<KWTApp.cookies.size();i++){
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if(status_code == 200){
				System.out.println("计划时间："+status_code+"  "+str);
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if(error == 0 ){
					if(jb.getString("result").equalsIgnoreCase("{}")){
						errormes = "没有相关数据";
						return null;
					}
					JSONObject jArr = jb.getJSONObject("result");
					if(jArr.toString().equalsIgnoreCase("{}")){
						errormes = "没有相关数据";
						return null;
					}
					plan.put("id", jArr.getInt("id"));
					plan.put("name", jArr.getString("name"));
					plan.put("start", jArr.getString("start"));
					plan.put("starttime", jArr.getLong("starttime"));
					plan.put("endtime", jArr.getLong("endtime"));
					return plan;
				}
				return null;
			}else{
				errormes ="获取计划信息失败！";
				return null;
			}
		} catch (Exception e) {
			System.out.println("get planpoints error happened  ");
			errormes ="获取计划信息点失败！";
			e.printStackTrace();
			plan = null;
		}
		return plan;
	}
	 
	 /**
	  * Marker layer for the current point. Taps on an item are consumed by returning true, and
	  * taps elsewhere return false so the map handles them.
	  */
	 public class MarkerOverlay extends ItemizedOverlay {
			public MarkerOverlay(Drawable marker, MapView mapView) {
				super(marker, mapView);
			}

			@Override
			public boolean onTap(int index) {
				return true;
			}

			@Override
			public boolean onTap(GeoPoint pt, MapView mMapView) {
				return false;
			}

		}

}
