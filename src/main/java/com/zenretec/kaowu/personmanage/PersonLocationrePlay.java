/*
 * Replays a recorded GPS track of a person or device on a Baidu map, one step per second. After
 * the user picks a time range in a settings activity, onActivityResult calls asyncGetPoints. That
 * method posts the range to a web endpoint and parses the JSON reply into per-point maps
 * (sourcepoints) and matching GeoPoints (planpoints), then starts planPlay. The play thread walks
 * the point index and sends message 0 to myhandler each second. The handler, on the UI thread,
 * redraws the travelled line, the marker and the timestamp for the shared page index, and message
 * 1 ends the replay. Playback stops when isPause is set, which reset() does, and a newer planPlay
 * thread replaces any older one through playThread.
 */
package com.zenretec.kaowu.personmanage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.zenretec.kscalendar.PlanrePlaySetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kszj.kwt.KWTApp;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	人员轨迹回放
 *
 */
public class PersonLocationrePlay extends Activity implements View.OnClickListener {
	private MapView mMapView;
	private MapController mMapController;
	private Button back;
	private ImageView setting;
	private ImageButton reset,slowdown,playsource,gofase;
	private TextView currentTime;
	private ProgressDialog pdialog;
	/**
	 * Playback advances 2^playspeed points per one-second tick, so the range SpeedMin..SpeedMax of
	 * 1..6 gives steps of 2 to 64 points; reset() returns it to SpeedInit.
	 */
	private int playspeed=1,SpeedInit =1 ,SpeedMin=1,SpeedMax=6;
	/**
	 * Index of the point currently shown; written by the play thread, read by myhandler to pick
	 * both the GeoPoint and its timestamp, and used by play/pause to resume where playback
	 * stopped.
	 */
	private int page = 0;
	/**
	 * GeoPoints built from sourcepoints in the same order, so one index addresses the same fix in
	 * both lists; null or empty means there is nothing to play.
	 */
	private List<GeoPoint> planpoints = null;
	/**
	 * Checked by the play thread before each step; setting it true ends playback after the current
	 * one-second sleep.
	 */
	private boolean isPause=true;
	private HashMap<String, Object> info;
	private ArrayList<HashMap<String, Object>> sourcepoints;
	/**
	 * errormes holds the message from the last fetch, shown as a toast only when no points came
	 * back.
	 */
	private String planStart="",planEnd="",errormes="";
	private Timer timer;
	private int plantag = 0;
	private boolean isperson=true;

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from a settings screen carries a new range.
		if(resultCode==1){
			if(data==null){
				Toast.makeText(PersonLocationrePlay.this, "设置失败请重新设置", Toast.LENGTH_SHORT).show();
			}else{
				Bundle mybundle=data.getBundleExtra("data");
				if(mybundle.getString("planstart")==null||mybundle.getString("planend")==null){
					return ;
				}
				// An unchanged range, compared ignoring case, keeps the current track and playback
				// instead of fetching again.
				if(planStart.equalsIgnoreCase(mybundle.getString("planstart"))
						&&planEnd.equalsIgnoreCase(mybundle.getString("planend"))){
					return;
				}
				// Stop any running replay and clear the map before the range changes and the new
				// fetch starts.
				reset();
				planStart=mybundle.getString("planstart");
				planEnd=mybundle.getString("planend");
				asyncGetPoints(false);
			}
		}
	}

	@Override
	protected void onPause() {
		// Lifecycle calls are forwarded to the MapView so the map pauses, resumes, frees and saves
		// its state along with the activity.
		mMapView.onPause();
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

	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);}

	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KWTApp app = (KWTApp)this.getApplication();
		// The map manager is created once per application and kept on KWTApp; it is initialized
		// before setContentView so it exists when the layout's MapView is inflated.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new KWTApp.MyGeneralListener());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.planreplay);
		// 初始化地图
		mMapView = (MapView) findViewById(R.id.mapview1);
		mMapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		mMapController.setZoom(15);
		init();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back stops playback and clears the map before closing, and returning true consumes
			// the key.
			reset();
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/** The thread of the latest planPlay; an older one stops at its next step. */
	private volatile Thread playThread;

	/**
	 * 播放路线
	 */
	public void planPlay(final int index){
		// Each step checks isPause and whether this is still the newest play thread, then asks the
		// UI thread to draw, records the index in page and sleeps one second. Example: starting at
		// 0 with playspeed 1 over 5 points, it draws indices 0, 2 and 4, then 6 passes the end and
		// the end message is sent.
		Thread t=new Thread(){
			public void run(){
				isPause=false;
				int currentindexcontinue=index;
				int count=planpoints.size();
				while(currentindexcontinue<count){
					if(isPause||playThread!=this){
						return;
					}
					Message mes=new Message();
					mes.what=0;
					myhandler.sendMessage(mes);
					page=currentindexcontinue;
						try {
							Thread.sleep(1000);//时间间隔
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					currentindexcontinue+=(int)Math.pow(2, playspeed);//每切换一个点
				}
				// A replaced thread exits without sending the end message, so it cannot reset the
				// state of the newer replay.
				if(playThread!=this){
					return;
				}
				Message mes=new Message();
				mes.what=1;
				myhandler.sendMessage(mes);
			}

		};
		// Publishing the thread before start makes any older play thread see that it is stale at
		// its next check.
		playThread=t;
		t.start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			//返回
			case R.id.back:
				reset();
				finish();
				break;
			case R.id.plansetting:
				Intent it=new Intent(PersonLocationrePlay.this,RePlaySettings.class);
				startActivityForResult(it, 1);
				break;
			case R.id.reset:
				// Rewinds to the first point; reset() also sets isPause, which stops the play
				// thread.
				page=0;
				reset();
				break;
			case R.id.slowdown:
				// Speed changes are accepted only while playing; when paused, the button is greyed
				// out and disabled instead.
				if(isPause){
					slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
					slowdown.setClickable(false);
					return;
				}else{
					slowdown.setBackgroundResource(R.drawable.stepbackward);
					slowdown.setClickable(true);
				}
				playspeed-=1;
				// Clamp at SpeedMin and disable further slowing.
				if(playspeed<=SpeedMin){
					playspeed=SpeedMin;
					slowdown.setClickable(false);
				}else{
					slowdown.setClickable(true);
				}
				Toast.makeText(PersonLocationrePlay.this, "播放速度="+playspeed, Toast.LENGTH_SHORT).show();
				break;
			case R.id.playorpause:
				// Without a valid range and fetched points, offer to open the settings instead of
				// playing.
				if(!hasdata()){
					showItems();
					break;
				}
				if(isPause){
					// reset() clears the map and stops any old thread, then playback resumes from
					// the saved page; the speed returns to SpeedInit because reset() restores it.
					reset();
					planPlay(page);
					playsource.setBackgroundResource(R.drawable.pause);
					slowdown.setBackgroundResource(R.drawable.stepbackward);
					slowdown.setClickable(true);
					gofase.setBackgroundResource(R.drawable.stepforward);
					gofase.setClickable(true);
				}
				else{
					// Pausing only sets the flag; the play thread sees it after its current sleep
					// and exits, leaving page on the last drawn point.
					isPause=true;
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
					return;
				}else{
					gofase.setBackgroundResource(R.drawable.stepforward);
					gofase.setClickable(true);
				}
				// Faster playback is capped at SpeedMax, at most 64 points per tick.
				playspeed+=1;
				if(playspeed<SpeedMax){
					slowdown.setClickable(true);
				}else{
					playspeed=SpeedMax;
					slowdown.setClickable(false);
				}
				Toast.makeText(PersonLocationrePlay.this, "播放速度="+playspeed, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}


	public void init(){
		TextView title=(TextView) findViewById(R.id.title);//子标题
		title.setText("路线回放");
		back=(Button) findViewById(R.id.back);
		setting=(ImageView) findViewById(R.id.plansetting);
		reset=(ImageButton) findViewById(R.id.reset);
		slowdown=(ImageButton) findViewById(R.id.slowdown);
		playsource=(ImageButton) findViewById(R.id.playorpause);
		gofase=(ImageButton) findViewById(R.id.gofase);
		currentTime=(TextView) findViewById(R.id.currenttime);
		back.setOnClickListener(this);
		setting.setOnClickListener(this);
		reset.setOnClickListener(this);
		slowdown.setOnClickListener(this);
		playsource.setOnClickListener(this);
		gofase.setOnClickListener(this);
		slowdown.setClickable(true);
		gofase.setClickable(true);
		planStart="";
		planEnd="";
		// The starting intent supplies info, whose CustomerID or DeviceId becomes the query's
		// DeviceID, and isperson, which defaults to true and selects that key and the JSON field
		// names.
		info=(HashMap<String, Object>) getIntent().getSerializableExtra("info");
		isperson=getIntent().getBooleanExtra("isperson", true);
		// Step buttons stay disabled until a track is playing.
		slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
		slowdown.setClickable(false);
		gofase.setBackgroundResource(R.drawable.stepforwarddisable);
		gofase.setClickable(false);

		currentTime.setText("");
		// Prompt for a replay range right away, since nothing can be played before one is set.
		showItems2();
	}


	/*判断设置是否请求到数据*/
	public boolean hasdata(){
		// Data counts as present only when both bounds are set, they differ ignoring case, and at
		// least one point was fetched.
		try{
			//设置错误的
			if(planStart.equalsIgnoreCase("")||planEnd.equalsIgnoreCase("")
					||planpoints==null||planpoints.size()<=0||planStart.equalsIgnoreCase(planEnd))
				return false;
			else
				return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/*未设置时间警告*/
	public void showItems(){
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("没有数据或没有设置回放时间！",R.layout.custom_dialog_title));
		items.add(new DialogItem("设置",R.layout.custom_dialog_buttom){
			@Override
			public void onClick(){
				// This prompt opens PlanrePlaySetting with ispersonlocation set, while showItems2
				// opens RePlaySettings; both use request code 1, which onActivityResult handles.
				Intent it=new Intent(PersonLocationrePlay.this,PlanrePlaySetting.class);
				it.putExtra("ispersonlocation",true);
				startActivityForResult(it, 1);
			}
		});
		items.add(new DialogItem("取消",R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(PersonLocationrePlay.this, items, R.style.CustomDialogNew);
	}

	/*未设置时间直接打开设置*/
	public void showItems2(){
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请设置回放时间！",R.layout.custom_dialog_title));
		items.add(new DialogItem("确定",R.layout.custom_dialog_buttom){
			@Override
			public void onClick(){
				Intent it=new Intent(PersonLocationrePlay.this,RePlaySettings.class);
				startActivityForResult(it, 1);
			}
		});
		items.add(new DialogItem("取消",R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(PersonLocationrePlay.this, items, R.style.CustomDialogNew);
	}

	/*进度条*/
	public void showProDialog(final String mes){
		// The dialog is built on its own thread with its own Looper, and Looper.loop keeps that
		// thread alive for it; onPostExecute in asyncGetPoints closes it through the pdialog
		// field.
		Thread t=new Thread(new Runnable() {

			@Override
			public void run() {
				//Looper.prepare();是每个线程都有独立的消息队列
				Looper.prepare();
				pdialog=new ProgressDialog(PersonLocationrePlay.this);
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

	public  ArrayList<HashMap<String, Object>> getGpsPoint(String d){
		ArrayList<HashMap<String, Object>> pointlist=new ArrayList<HashMap<String,Object>>();
		try {
			String url;
			// The query sends the range as d, in the form "start,end", with the device id taken
			// from CustomerID for a person and from DeviceId otherwise.
			if(isperson){
				url="http://api.example/SysSet/PhoneFun.aspx?TypeID=4&DeviceID="+info.get("CustomerID").toString()+"&d="+d;
			}else{
				url="http://api.example/SysSet/PhoneFun.aspx?TypeID=4&DeviceID="+info.get("DeviceId").toString()+"&d="+d;
			}
			System.out.println("gps数据"+url);
			HttpPost httpPost =new HttpPost(url);
			DefaultHttpClient httpClient=new DefaultHttpClient();
			HttpResponse resp=httpClient.execute(httpPost);
			HttpEntity entity=resp.getEntity();
			String str=EntityUtils.toString(entity);
			int status_code=resp.getStatusLine().getStatusCode();
			// Only a 200 reply with errorCode 0 is parsed; any other status returns the empty
			// list, and a 200 reply with another code also leaves the server's errorMessage in
			// errormes.
			if(status_code==HttpStatus.SC_OK){/*200*/
				System.out.println("gpsPoints"+status_code+"  "+str);
				JSONObject jb=new JSONObject(str);
				int error=jb.getInt("errorCode");
				errormes=jb.getString("errorMessage");
				if(error==0){//success
					// getPoints returns null for an empty result, so callers must handle a null
					// list as well as an empty one.
					pointlist=getPoints(jb.getString("result"));
				}
			}
		} catch (Exception e) {
			System.out.println("getgpspoint error happened  ");
			// Any failure, whether network, JSON or a missing key, is reported by a toast posted
			// to the UI thread, because this runs inside the background task.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "获取GPS信息失败！", Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			errormes="请求数据异常";
		}
		return pointlist;
	}

	public ArrayList<HashMap<String,Object>> getPoints(String str){
		ArrayList<HashMap<String, Object>> pointlist=new ArrayList<HashMap<String,Object>>();
		// An empty JSON array, whether detected as text or after parsing, yields null and the
		// no-data message.
		if(str.equalsIgnoreCase("[]")){
			errormes="暂无数据";
			return null;
		}
		else{
			try {
				JSONArray jArr=new JSONArray(str);
				if(jArr.length()<=0){
					errormes="暂无数据";
					return null;
				}
				// Person records use Lat, Lng and CreateOn, and device records use Latitude,
				// Longitude and CreatedOn; both are stored under Latitude, Longitude and showTime,
				// the keys that formPoints and the handler read.
				if(isperson){
					for(int i=0;i<jArr.length();i++){
						HashMap<String, Object> point=new HashMap<String,Object>();
						JSONObject jObj=jArr.getJSONObject(i);
						point.put("Latitude", jObj.getString("Lat"));
						point.put("Longitude", jObj.getString("Lng"));
						point.put("CreateOn", jObj.getString("CreateOn"));
						point.put("showTime", jObj.getString("CreateOn"));
						point.put("shorttime", MyToos.stringTolong(jObj.getString("CreateOn"), "yyyy-MM-dd HH:mm:ss"));
						pointlist.add(point);
					}
				}else{
					for(int i=0;i<jArr.length();i++){
						HashMap<String, Object> point=new HashMap<String,Object>();
						JSONObject jObj=jArr.getJSONObject(i);
						point.put("Latitude", jObj.getString("Latitude"));
						point.put("Longitude", jObj.getString("Longitude"));
						point.put("CreatedOn", jObj.getString("CreatedOn"));
						String showtime=MyToos.dateorlongTostring(jObj.getString("CreatedOn"), "yyyy-MM-dd HH:mm:ss");
						point.put("showTime", showtime);
						point.put("shorttime", jObj.getString("CreatedOn"));
						pointlist.add(point);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Set even after success, but onPostExecute shows errormes only when the list is empty, so
		// this message appears only when parsing produced no point.
		errormes="处理数据异常";
		return pointlist;
	}




	public void asyncGetPoints(boolean isfirst){
		AsyncTask<Void,Void,Void> mytask=new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread; sourcepoints and planpoints are assigned here and later
				// read by the handler at the same index.
				sourcepoints=getGpsPoint(planStart+","+planEnd);
				planpoints=formPoints(sourcepoints);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Close the spinner opened by showProDialog before reporting the result.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if(planpoints==null||planpoints.size()<=0){
					Toast.makeText(PersonLocationrePlay.this, errormes, Toast.LENGTH_SHORT).show();
				}
				else{
					// A successful fetch starts playback from the first point at the initial
					// speed.
					page=0;
					reset();
					playsource.setBackgroundResource(R.drawable.pause);
					slowdown.setBackgroundResource(R.drawable.stepbackward);
					slowdown.setClickable(true);
					gofase.setBackgroundResource(R.drawable.stepforward);
					gofase.setClickable(true);
					planPlay(page);
				}
			}
		};
		// The spinner is requested before the task starts, so it shows while the fetch runs.
		showProDialog("正在获取信息请稍后...");
		mytask.execute();
	}


	// 将字符串转为GeoPoint
	public static List<GeoPoint> formPoints(ArrayList<HashMap<String, Object>> points){
		List<GeoPoint> poly=null;
		// A null list, from a failed or empty fetch, gives null, so hasdata and onPostExecute
		// treat it as no data.
		if(points==null){
			poly=null;
		}
		else{
			poly=new ArrayList<GeoPoint>();
			GeoPoint p;
			double lat,lng;
			for(int i=0;i<points.size();i++){
				// Each coordinate is shifted by fixed offsets and scaled to integer microdegrees
				// for GeoPoint; for example, latitude 30.5 becomes 30.506, stored as about
				// 30506000 after the int cast truncates. A missing or non-numeric value throws.
				lat=Double.parseDouble(points.get(i).get("Latitude").toString())+0.006;
				lng=Double.parseDouble(points.get(i).get("Longitude").toString())+0.0065;
				p=new GeoPoint((int)(lat*1E6),(int)(lng*1E6));
				poly.add(p);
			}
		}
		return poly;
	}



	/**
	 * Marker layer for the current position; onTap(int) returns true to consume taps on the marker
	 * without any action, while taps elsewhere on the map return false and pass through.
	 */
	public class MarkerOverlay extends ItemizedOverlay{
		public MarkerOverlay(Drawable defaultMarker, MapView mapView)
		{
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView){
			return false;
		}

		@Override
		public boolean onTap(int index){
			return true;
		}
	}






	// 时间格式装化
	public String formTime(String time){
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The input is seconds since the epoch, scaled to milliseconds, so "60" becomes 60000;
		// SimpleDateFormat uses the default time zone, and non-numeric input throws
		// NumberFormatException.
		Long gettime=Long.parseLong(time)*1000;
		String d=format.format(gettime);
		return d;

	}

	public void reset(){
		clearClick();
		// Setting isPause makes the play thread stop at its next check; page is left unchanged, so
		// callers that want the start set it to 0 first.
		isPause=true;
		playsource.setBackgroundResource(R.drawable.play);
		slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
		slowdown.setClickable(false);
		gofase.setBackgroundResource(R.drawable.stepforwarddisable);
		gofase.setClickable(false);
		currentTime.setText("");
		playspeed=SpeedInit;
	}

	public void clearClick(){
		// Removes every overlay, both the line and the marker, so each frame starts from an empty
		// map.
		mMapView.getOverlays().clear();
		mMapView.refresh();
	}

	@SuppressWarnings("deprecation")
	private Handler myhandler=new Handler(){

		// The handler is created in a field initializer, so it is bound to the UI thread's Looper
		// and handleMessage runs there, where views and the map may be touched.
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 0:

					// Message 0 redraws one frame: clear the map, add the line built by
					// BMapUtil.drawLine from planpoints and page, add a single marker at page, and
					// pan to it.
					clearClick();
					//绘制轨迹线
					GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mMapView);
					mMapView.getOverlays().add(graphicsOverlay);
					graphicsOverlay.setData(BMapUtil.drawLine(planpoints, page));

					MarkerOverlay mapOverlay=new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal), mMapView);

					//采用动画
					OverlayItem item1=new OverlayItem(planpoints.get(page), "", "");
					mapOverlay.addItem(item1);
					mMapView.getOverlays().add(mapOverlay);
					mMapController.animateTo(planpoints.get(page));
					mMapView.refresh();

					//设置当前时间
					currentTime.setText("当前时间："+sourcepoints.get(page).get("showTime").toString());
					break;
				case 1:
					// Message 1 ends the track: rewind to the first point and return the buttons
					// to the paused state.
					page=0;
					isPause=true;
					playsource.setBackgroundResource(R.drawable.play);
					slowdown.setBackgroundResource(R.drawable.stepbackwarddisable);
					slowdown.setClickable(false);
					gofase.setBackgroundResource(R.drawable.stepforwarddisable);
					gofase.setClickable(false);
					break;
				default:
					break;
			}
		}
	};


	/*定时器*/
	public void setTimer(){
		// Timer-based stepping every 1000 ms starting now: each tick posts a draw for page, then
		// advances page by 2^playspeed; once page reaches the size, it posts the end message,
		// whose handler resets page to 0.
		timer=new Timer();
		TimerTask task=new TimerTask() {

			@Override
			public void run() {
				isPause=false;
				int count=planpoints.size();
				if(page<count){
					if(isPause){
						return;
					}
					else{
						Message mes=new Message();
						mes.what=0;
						myhandler.sendMessage(mes);
						page+=(int)Math.pow(2, playspeed);//每切换一个点
					}
				}else{
					Message mes=new Message();
					mes.what=1;
					myhandler.sendMessage(mes);
				}
			}
		};
		timer.schedule(task, 0, 1000);
	}






}
