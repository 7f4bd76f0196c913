/*
 * Shows one device's latest position and live track on a map, with a text panel of plan or unit
 * details and the resolved address. onCreate starts asyncGetDevInfo, which takes a start position
 * either from the intent's "lat,lng" text or from the server's last-point call. It geocodes that
 * position and posts message 3 (a single marker), then message 2. Message 2 writes the panel and
 * posts message 1, which loads the newest point of the past three hours, redraws and starts
 * mRunnable. The polling thread fetches points every 10 seconds and posts message 0 to redraw the
 * track and geocode the newest point in AddrTask. The fields lat, lng, creatOn, planstrpoint,
 * lasttime and points are written from background threads and read by myHandler on the UI thread.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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
import com.zenretec.kscalendar.PlanrePlay;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

public class Route extends Activity{
	private MapView mMapView;
	private MapController mMapController;
	/**
	 * Track built by the polling thread and drawn by message 0; each poll replaces it rather than
	 * appending to it.
	 */
	private List<GeoPoint> points;
	private Thread mThread;
	private String deviceid;
	private String planid;
	private String planname;
	/**
	 * Starts as the intent's "lat,lng" text, which asyncGetDevInfo parses; after that it holds the
	 * address text from getAddress that the panel shows.
	 */
	private String planstrpoint;
	private String creatOn;
	private TextView jihua;
	private ImageView planreplay;
	private AlertDialog dialog;
	/**
	 * Start time for track requests, in the yyyy-MM-dd,HH:mm:ss form: message 1 sets it to three
	 * hours ago, then getPoints moves it to the newest point's CreatedOn with the space turned
	 * into a comma.
	 */
	private String lasttime="";
	/**
	 * 1 switches the panel to unit, plate and phone labels and makes getGpsPoint use the other
	 * server path; any other value uses the plan labels.
	 */
	private int isdanwei=0;
	/**
	 * pointaddr is shown as the phone number in unit mode and as the start/end text in plan mode;
	 * errormes takes the server's errorMessage or a local failure text.
	 */
	private String carId,pointaddr,errormes="";
	
	
	/**
	 * Runs on the UI thread, and msg.what selects the step: 0 redraws a polled track, 1 loads the
	 * recent newest point and starts polling, 2 writes the panel and chains to 1, 3 places a
	 * single marker, 4 only rewrites the panel.
	 */
	private Handler myHandler = new Handler() { 
        public void handleMessage(Message msg) {
           switch (msg.what) {
           case 0: 
        	   // All overlays are removed first, so each redraw replaces the previous line and
        	   // marker instead of stacking on them.
        	   clearClick();
        	   GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mMapView); 
        	   mMapView.getOverlays().add(graphicsOverlay); 
        	   graphicsOverlay.setData(BMapUtil.drawLine(points));
        		MarkerOverlay mapOverlay = new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal), mMapView);
				// The marker goes on the last point in the list, which is the newest one.
				OverlayItem item1 = new OverlayItem(points.get(points.size() - 1), "", "");
				mapOverlay.addItem(item1);
				mMapView.getOverlays().add(mapOverlay);
        	   mMapController.animateTo(points.get(points.size()-1)); 
        	   mMapView.refresh();
        	   // Geocoding runs in AddrTask off the UI thread; its onPostExecute refreshes the
        	   // panel once planstrpoint holds the new address.
        	   AddrTask addr=new AddrTask();
        	   addr.execute();
        	   
        	   System.out.println(planstrpoint);
        	  break; 
           case 1: 
        	   SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss"); 
        	   // Three hours back is 3*60*60*1000 = 10,800,000 ms; the comma between date and time
        	   // matches the form getPoints writes into lasttime.
        	   Date curDate2 = new Date(System.currentTimeMillis()-3*60*60*1000);
        	   String str2 = formatter.format(curDate2); 
        	    lasttime=str2;
        	   // With isfirst true only the newest point is kept, and getPoints also sets lat, lng
        	   // and creatOn from it. A null or empty result leaves the map unchanged and starts
        	   // no polling thread.
        	   List<GeoPoint> points2=formPoints(getGpsPoint(deviceid,str2,true));
        	   
        	   if(points2!=null&&points2.size()>0){
        		   clearClick();
            	   GraphicsOverlay graphicsOverlay2 = new GraphicsOverlay(mMapView); 
            	   mMapView.getOverlays().add(graphicsOverlay2); 
            	   graphicsOverlay2.setData(BMapUtil.drawLine(points2));
            		MarkerOverlay mapOverlay2 = new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal), mMapView);
    				OverlayItem item2 = new OverlayItem(points2.get(points2.size() - 1), "", "");
    				mapOverlay2.addItem(item2);
    				mMapView.getOverlays().add(mapOverlay2);
            	   mMapController.animateTo(points2.get(points2.size()-1));
            	   // Resolves the address for the lat and lng that getPoints has just set, before
            	   // the panel text is built.
            	   planstrpoint=getAddress(lat, lng);
            	   if(isdanwei==1){
        				jihua.setText("单位名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n车牌："+carId+"   驾驶员电话："+pointaddr);
        			}else{
        				jihua.setText("计划名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n起止点："+pointaddr);
        			}
        	   System.out.println(planstrpoint);
            	   mMapView.refresh();
            	   // Started only from here, and message 1 is posted only by message 2, which
            	   // asyncGetDevInfo posts at most once per onCreate, so one polling thread runs
            	   // per activity.
            	   mThread = new Thread(mRunnable);
                   mThread.start();
                  }
        	  break; 
           case 2: 
        	   if(isdanwei==1){
       				jihua.setText("单位名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n车牌："+carId+"   驾驶员电话："+pointaddr);
       			}else{
       				jihua.setText("计划名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n起止点："+pointaddr);
       			}
        	   // Chains to message 1 so the recent track is loaded after the start position is
        	   // shown.
        	   Message msg3 = new Message();   
				  msg3.what=1;
				  myHandler.sendMessage(msg3);
        	  break; 
           case 3: 
        	   
        	   List<GeoPoint> points3 = new ArrayList<GeoPoint>();
        	    // lat and lng already carry the offsets added in asyncGetDevInfo, so they are only
        	    // scaled by 1E6 here.
        	    GeoPoint p = new GeoPoint((int)(lat.doubleValue() * 1E6),
							(int)(lng.doubleValue() * 1E6));
        	    points3.add(p); 
        	   
        	   clearClick();
        	    
        		MarkerOverlay mapOverlay3 = new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal), mMapView);
				OverlayItem item3 = new OverlayItem(points3.get(points3.size() - 1), "", "");
				mapOverlay3.addItem(item3);
				mMapView.getOverlays().add(mapOverlay3);
        	   mMapController.animateTo(points3.get(points3.size()-1)); 
        	   mMapView.refresh();
        	  break;
           // Rewrites the panel only, without touching the map.
           case 4: if(isdanwei==1){
 				jihua.setText("单位名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n车牌："+carId+"   驾驶员电话："+pointaddr);
 			}else{
 				jihua.setText("计划名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n起止点："+pointaddr);
 			}
        	   break;
           } 
			
        }
	};
	
	/**
	 * Turns the server's point maps into map points: each Latitude and Longitude string gets a
	 * fixed offset of 0.006 or 0.0065 and is scaled by 1E6. For example, Latitude "31.2" becomes
	 * 31.206 and then 31206000 after the int cast. Null input gives null, and an empty list gives
	 * an empty list.
	 */
	public static List<GeoPoint> formPoints(ArrayList<HashMap<String, Object>> points){
		List<GeoPoint> poly;
		if(points==null){
			poly=null;
		}else{
			poly = new ArrayList<GeoPoint>();
			for(int i=0;i<points.size();i++){
				double lat=Double.parseDouble(points.get(i).get("Latitude").toString())+0.006;
				double lng=Double.parseDouble(points.get(i).get("Longitude").toString())+0.0065;
				GeoPoint p = new GeoPoint((int)(lat * 1E6),
					(int)(lng * 1E6));
				poly.add(p); 
			}
		}
		return poly;
	}
	@Override
    protected void onPause() {
		mMapView.onPause();
	    super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		// Re-enables the replay button that its click handler disabled before opening PlanrePlay.
		planreplay.setBackgroundResource(R.drawable.play);
		planreplay.setClickable(true);
		// A zero lat or lng means no position is known yet, so the map is left where it is.
		if(lat!=0&&lng!=0){
			mMapController.animateTo(new GeoPoint((int)(lat.doubleValue() * 1E6),
					(int)(lng.doubleValue() * 1E6))); 
		}
		
	}

	@Override
	protected void onDestroy() {
		// Ends the polling loop after its current sleep; the thread itself is not interrupted.
		isStop = true;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops polling and finishes the activity, and returning true consumes the key; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {    
			isStop = true;
			finish();
		}   
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Message 1 of myHandler fetches the track and the address on the UI thread; let it.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		KWTApp app = (KWTApp)this.getApplication();
        // The map manager lives on the application object and is created once, before
        // setContentView inflates the MapView.
        if (app.mBMapMan == null) {
        app.mBMapMan = new BMapManager(getApplicationContext());
        app.mBMapMan.init(new KWTApp.MyGeneralListener());
        }
        setContentView(R.layout.jihuamap);
        isStop = false;
        deviceid=this.getIntent().getStringExtra("gpsnum");
        planid=this.getIntent().getStringExtra("planid");
        planname=this.getIntent().getStringExtra("planname");
        planstrpoint=this.getIntent().getStringExtra("planstrpoint");
        pointaddr=this.getIntent().getStringExtra("pointaddr");
        // A missing extra gives 0, which means plan mode.
        isdanwei=this.getIntent().getIntExtra("isdanwei", 0);
        
        carId=this.getIntent().getStringExtra("carId");
        
        mMapView = (MapView) findViewById(R.id.mapview1);
        mMapController = mMapView.getController();
        mMapView.setBuiltInZoomControls(true);
        mMapController.setZoom(17);
        dialog=new ProgressDialog(this);
		dialog.setMessage("正在解析地理位置！");
		jihua=(TextView)findViewById(R.id.jihuaxinxi);
		jihua.setTextSize(13.0f);
		asyncGetDevInfo();
		planreplay=(ImageView)findViewById(R.id.planreplay);
		planreplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so the replay screen cannot be opened twice; onResume turns it back on.
				planreplay.setBackgroundResource(R.drawable.playdisable);
				planreplay.setClickable(false);
				Intent it=new Intent(Route.this,PlanrePlay.class);
				it.putExtra("deviceId", deviceid);
				it.putExtra("planid", planid);
				startActivity(it);
			}
		});
}
	/**
	 * Reverse-geocodes a display position. It subtracts the offsets added elsewhere, posts the raw
	 * coordinates to the geocode JSON service and returns the first result's formatted_address. It
	 * returns "" when either coordinate is 0 or the status is not 200. On network or JSON errors,
	 * including an empty results array where get(0) throws, it returns a fixed not-available text.
	 */
	public String getAddress(Double lat,Double lng){
		String place="";
		if(lat!=0&&lng!=0){
			try {
				Double latcur=lat-0.006;
				Double lngcur=lng-0.0065;
				HttpPost post=new HttpPost("http://maps.googleapis.com/maps/api/geocode/json?latlng="+latcur+","+lngcur+"&sensor=false&language=Zh-cn");
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response=httpclient.execute(post);
				HttpEntity entity=response.getEntity();
				String str=EntityUtils.toString(entity);
				int statcode = response.getStatusLine().getStatusCode();
				if(statcode==200){
					try {
						JSONArray jArr = new JSONArray();
						JSONObject jb=new JSONObject(str);
						jArr=jb.getJSONArray("results");
						place=((JSONObject) jArr.get(0)).get("formatted_address").toString();
					} catch (JSONException e) {
						// The toast is posted to the UI thread because this method also runs from
						// background tasks.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "暂时解析不到地理位置坐标！", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
						place="暂时获取不到地理位置";
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				place="暂时获取不到地理位置";
			} catch (IOException e) {
				e.printStackTrace();
				place="暂时获取不到地理位置";
			}
		}else{
			return "";
		}
		
		return place;
	}
	
	/**
	 * Current position with the offsets already added; 0 means unknown and is tested as such by
	 * getAddress and onResume.
	 */
	private Double lat=0.0,lng=0.0;
	/**
	 * Coordinates as received, before the offsets are added.
	 */
	private Double latsource=0.0,lngsource=0.0;
	/**
	 * Asks the server for the device's last point, sending the login cookies kept in KWTApp.
	 * Returns a map with lat, lng and lasttime (a Long). Returns null and sets errormes when
	 * errorCode is not 0, result is an empty string, the status is not 200 or any exception
	 * occurs.
	 */
	public HashMap<String, Object> getDevInfo(){
		HashMap<String, Object> dev=new HashMap<String, Object>();
		 try {
			 HttpPost httpPost = new HttpPost(Login.newurl+"trackcarlastpoint?device="+deviceid+"&type=plan");
			 
			 HttpClient httpclient = AppList.getNewHttpClient();
			  //将当前的cookie data添加到请求中
			  for(int i=0;i<KWTApp.cookies.size();i++)
			  {
			   ((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i)); 
			  }
			  HttpResponse response = httpclient.execute(httpPost);
			  HttpEntity entity=response.getEntity();
			  String str=EntityUtils.toString(entity);
			  int statcode = response.getStatusLine().getStatusCode();
			  if(statcode==200){
				  System.out.println("设备信息re："+statcode+"  "+str);
				  JSONArray jArr = new JSONArray();
				  JSONObject jb=new JSONObject(str);
				  int errorcode=jb.getInt("errorCode");
				  errormes=jb.getString("errorMessage");
				  if(errorcode==0){
					  // An empty-string result means there is no data; otherwise result must be an
					  // object with lat, lng and lasttime, or the JSONException lands in the catch
					  // and null is returned.
					  if(jb.getString("result").equalsIgnoreCase("")){
						  errormes="没有相关数据";
						  return null;
					  }else{
						  JSONObject jObj = jb.getJSONObject("result");
						  dev.put("lat", jObj.getDouble("lat"));
						  dev.put("lng", jObj.getDouble("lng"));
						  dev.put("lasttime", jObj.getLong("lasttime"));
					  }
					  
				  }else{
					 return null;
				  }
			  }else{
				  errormes="获取设备信息失败！";
				  return null;
			  }
		 } catch (Exception e) {
		 System.out.println("get planinfo error happened  ");
		 
		 errormes="获取设备信息失败！";
		 e.printStackTrace();
		 dev=null;
		 }
		return dev;
	}
	
	/**
	 * Removes every overlay, track and markers alike, and repaints the empty map.
	 */
	public void clearClick(){
	    mMapView.getOverlays().clear();
	    mMapView.refresh();
	 }
	
	/**
	 * Fetches raw track JSON for a device since starttime and hands it to getPoints. Returns an
	 * empty list when the status is not 200, and null for "[]" or any exception. The exception
	 * path shows a toast, which needs a Looper on the calling thread; the polling thread prepares
	 * one.
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint(String DeviceID,String starttime,boolean isfirst){
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		 try {
			  String url="";
			  // isdanwei picks between two paths on the same tracking host.
			  if(isdanwei==1){
				   url="http://tracking.example:8085/GpsPhone_GR/gps.aspx?DeviceID="+DeviceID+"&d="+starttime;
			  }else{
				  url="http://tracking.example:8085/GpsPhone/gps.aspx?DeviceID="+DeviceID+"&d="+starttime;
			  }
			  System.out.println("计划"+url);
			  HttpPost httpPost = new HttpPost(url);
			  DefaultHttpClient httpclient = new DefaultHttpClient();
			  HttpResponse response = httpclient.execute(httpPost);
			  HttpEntity entity=response.getEntity();
			  String str=EntityUtils.toString(entity);
			  int statcode = response.getStatusLine().getStatusCode();
			  if(statcode==200){
				  System.out.println("gpsPoints"+statcode+"  "+str);
				  pointlist=getPoints(str,isfirst);
			  }
		 } catch (Exception e) {
		 System.out.println("getgpspoint error happened  ");
		 Toast.makeText(getApplicationContext(), "获取GPS信息失败！", Toast.LENGTH_SHORT).show();
		 e.printStackTrace();
		 pointlist=null;
		 }
		return pointlist;
	}
	/**
	 * Parses a JSON array of point objects into maps of strings, with id kept as an Integer. With
	 * isfirst only the last element is kept and its CreatedOn becomes lasttime; otherwise all
	 * elements are kept and lasttime is left as is. Either way the last kept point sets lat, lng
	 * (with offsets) and creatOn. "[]" gives null, and a JSON error returns whatever was added so
	 * far.
	 */
	public ArrayList<HashMap<String, Object>> getPoints(String str,boolean isfirst){
		ArrayList<HashMap<String, Object>> pointlist;
		  pointlist = new ArrayList<HashMap<String, Object>>();
		  if(str.equalsIgnoreCase("[]")){
			  pointlist=null;
		  }else{
			  try {
				  JSONArray jArr = new JSONArray(str);
				  if(jArr.length()>0){
					  if(isfirst){
						  HashMap<String, Object> map = new HashMap<String, Object>();
						  JSONObject jObj = jArr.getJSONObject(jArr.length()-1);
						  map.put("id", jObj.getInt("id"));
						  map.put("DeviceID", jObj.getString("DeviceID"));
						  map.put("Latitude", jObj.getString("Latitude"));
						  map.put("Longitude", jObj.getString("Longitude"));
						  map.put("State", jObj.getString("State"));
						  map.put("ErrCode", jObj.getString("ErrCode"));
						  map.put("speed", jObj.getString("speed"));
						  map.put("Direction", jObj.getString("Direction"));
						  map.put("CreatedOn", jObj.getString("CreatedOn"));
						  map.put("GST", jObj.getString("GST"));
						  pointlist.add(map);
						  // A CreatedOn of date, space, time becomes date,time, the same form
						  // message 1 builds.
						  lasttime=jObj.getString("CreatedOn").replace(" ", ",");
						    System.out.println(lasttime);
					  }else{
						  for(int i=0;i<jArr.length();i++){
							  HashMap<String, Object> map = new HashMap<String, Object>();
							  JSONObject jObj = jArr.getJSONObject(i);
							  map.put("id", jObj.getInt("id"));
							  map.put("DeviceID", jObj.getString("DeviceID"));
							  map.put("Latitude", jObj.getString("Latitude"));
							  map.put("Longitude", jObj.getString("Longitude"));
							  map.put("State", jObj.getString("State"));
							  map.put("ErrCode", jObj.getString("ErrCode"));
							  map.put("speed", jObj.getString("speed"));
							  map.put("Direction", jObj.getString("Direction"));
							  map.put("CreatedOn", jObj.getString("CreatedOn"));
							  map.put("GST", jObj.getString("GST"));
							  pointlist.add(map);
						  }
					  }
					  	  lat=Double.parseDouble(pointlist.get(pointlist.size()-1).get("Latitude").toString())+0.006;
						  lng=Double.parseDouble(pointlist.get(pointlist.size()-1).get("Longitude").toString())+0.0065;
						  creatOn=pointlist.get(pointlist.size()-1).get("CreatedOn").toString();
				  }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		  }
		  return pointlist;
	}
	/**
	 * Signed variant of the track request: the parameters are joined into one string in a fixed
	 * order with a trailing suffix, hashed with Login.getMD5Str and sent as sig with them in a
	 * form body. requestMobile is sent but is not part of the signed string. A nonzero errorCode
	 * shows a centered toast and returns null; any exception shows a toast and is rethrown as a
	 * RuntimeException.
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint2(String DeviceID,String starttime,boolean isfirst){
		String api_key = "android",
 		call_id="1310544496",
 		format = "json",
 		method = "plan/GetPoints",
 		session_key = Login.sessionKey,
 		verson = "v=0.1";
String str = "api_key="+api_key+"&call_id="+call_id+"&d="+starttime+"&DeviceID="+DeviceID+"&format="+format+"&method="+method+"&session_key="+session_key+"&"+verson+"&YOUR_APP_SECRET";
String sig = Login.getMD5Str(str);
ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		 try {
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			  params.add(new BasicNameValuePair("api_key", api_key));
			  params.add(new BasicNameValuePair("call_id", call_id));
			  params.add(new BasicNameValuePair("d", starttime));
			  params.add(new BasicNameValuePair("DeviceID", DeviceID));
			  
			  params.add(new BasicNameValuePair("format", format));
			  params.add(new BasicNameValuePair("method", method));
			  	params.add(new BasicNameValuePair("requestMobile", "true"));
			  params.add(new BasicNameValuePair("session_key",session_key));
			  params.add(new BasicNameValuePair("sig", sig));
			  params.add(new BasicNameValuePair("v", "0.1"));
	            
			  String url= "http://api.tracking.example:8080/v0.1/";
			  HttpPost httpPost = new HttpPost(url+"plan/GetPoints?");
			  httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			  DefaultHttpClient httpclient = new DefaultHttpClient();
			  HttpResponse response = httpclient.execute(httpPost);
			  HttpEntity entity=response.getEntity();
			  String str2=EntityUtils.toString(entity);
			  int statcode = response.getStatusLine().getStatusCode();
			  System.out.println("gps列表"+statcode+"  "+str2);
			  JSONArray jArr = new JSONArray();
			  JSONObject jb=new JSONObject(str2);
			  int errorcode=jb.getInt("errorCode");
			  String errormes=jb.getString("errorMessage");
			  if(errorcode==0){
			  System.out.println("gpsPoints"+statcode+"  "+str2);
			  pointlist=getPoints(str2,isfirst);
			  }else{
				  Toast toast=Toast.makeText(getApplicationContext(), "获取gpspoint失败!errorCode: "+errormes, Toast.LENGTH_LONG);     
		          toast.setGravity(Gravity.CENTER, 0, 0);   
		          toast.setGravity(Gravity.CENTER, 0, 0); 
				  toast.show();
				  pointlist=null;
			  }
		 } catch (Exception e) {
		 System.out.println("getgpspoint error happened  ");
		 Toast.makeText(getApplicationContext(), "获取GPS信息失败！", Toast.LENGTH_SHORT).show();
		 e.printStackTrace();
		 throw new RuntimeException(e);
		 }
		return pointlist;
	}
	
	/**
	 * Geocodes the current lat and lng off the UI thread into planstrpoint; onPostExecute then
	 * rewrites the panel on the UI thread with that address and creatOn.
	 */
	public class AddrTask extends AsyncTask<Void, Void, Void> { 
		@Override
		protected void onPostExecute(Void result) {
			if(isdanwei==1){
				jihua.setText("单位名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n车牌："+carId+"   驾驶员电话："+pointaddr);
			}else{
				jihua.setText("计划名称："+planname+"\n地理位置："+planstrpoint+"\n坐标时间："+creatOn+"\n起止点："+pointaddr);
			}
			
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			planstrpoint=getAddress(lat, lng);
			return null;
		}
	}
	

	
	
	
	/**
	 * Finds the starting position in the background. A non-empty planstrpoint is split at its
	 * first comma, so "31.2,121.4" gives 31.2 and 121.4, and creatOn comes from the intent.
	 * Otherwise getDevInfo supplies them, and its lasttime is formatted as yy-MM-dd HH:mm:ss.
	 * Nonzero positions get the offsets, are centered, geocoded and marked through message 3.
	 */
	public void asyncGetDevInfo() {  
	    AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>() {  
	  
	      @Override    
	      protected Void doInBackground(Void... params) {   
	    	 
	    	  if(!planstrpoint.equals("")){
	    		  creatOn=getIntent().getStringExtra("creatOn");
	    		  int index=planstrpoint.indexOf(",");
	    		   lat=Double.parseDouble(planstrpoint.substring(0, index));
	    		   lng=Double.parseDouble(planstrpoint.substring(index+1,planstrpoint.length()));
		    	    latsource=lat;
		    	    lngsource=lng;
		    	    // A 0 coordinate skips centering, geocoding and the marker, but message 2
		    	    // still follows.
		    	    if(lat!=0&&lng!=0){
		    	    	lat=lat+0.006;
		    	    	lng=lng+0.0065;
					   	 
					   	 
					   	 runOnUiThread(new Runnable() {
					   		 public void run() {
					   			 mMapController.animateTo(new GeoPoint((int)(lat * 1E6),
									(int)(lng * 1E6)));
					   		 }
					   	 });
					   	 planstrpoint=getAddress(lat,lng);  
				   	  
						Message msg3 = new Message();   
						  msg3.what=3;
						  myHandler.sendMessage(msg3);
					   
					   
				   }
	    	  }else{
	    		  HashMap<String, Object> data=getDevInfo();
		    	  // With no device data the task returns before message 2, so the panel is not
		    	  // written and neither message 1 nor polling runs.
		    	  if(data==null){
		    		 
		    		  return null;
		    	  }
		    	  SimpleDateFormat fm=new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		    	  // The server's lasttime is in seconds, and SimpleDateFormat needs milliseconds.
		    	  long time=Long.parseLong(data.get("lasttime").toString())*1000; 
		    	 creatOn=fm.format(time);
				   lat=Double.parseDouble(data.get("lat").toString());
				   lng=Double.parseDouble(data.get("lng").toString());
				   latsource=lat;
				   lngsource=lng;
				   if(lat!=0&&lng!=0){
					   	lat=lat+0.006;
					   	lng=lng+0.0065;
					   	 
					   	 
					   	 runOnUiThread(new Runnable() {
					   		 public void run() {
					   			 mMapController.animateTo(new GeoPoint((int)(lat * 1E6),
									(int)(lng * 1E6)));
					   		 }
					   	 });
					   	planstrpoint=getAddress(lat,lng);  
				   	  
						Message msg3 = new Message();   
						  msg3.what=3;
						  myHandler.sendMessage(msg3);
					   
					   
				   }
	    	  }
		    	  // Posted after message 3 on the same handler, so the marker is placed before the
		    	  // panel is written and message 1 runs.
		    	  Message msg2 = new Message();   
				  msg2.what=2;
				  myHandler.sendMessage(msg2);
	      return null;  
	      }  
	         
	    };  
	    mytask.execute();  
	  } 
	/**
	 * Item overlay that consumes taps on its items without doing anything, while taps elsewhere on
	 * the map return false and are not consumed.
	 */
	public class MarkerOverlay extends ItemizedOverlay
	{
		public MarkerOverlay(Drawable defaultMarker, MapView mapView)
		{
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index)
		{
			return true;
		}
		
		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView)
		{
			return false;
		}
	}
	
	
	
	
	/**
	 * Set by onDestroy and the back key and cleared in onCreate; mRunnable checks it between
	 * sleeps.
	 */
	private boolean isStop=false;
	/**
	 * Polling loop for the worker thread: while the network is up it sleeps 10 seconds, fetches
	 * points since lasttime and posts message 0 when any arrive.
	 */
	private Runnable mRunnable = new Runnable()
    {
        public void run()
        {
        	while(!isStop){
        		// Gives this thread a Looper so the toasts in getGpsPoint and below can be made
        		// here. The outer body runs only once, because the inner loop ends only when
        		// isStop is set and the no-network branch breaks, so prepare is never called
        		// twice.
        		Looper.prepare();
        		//判断网络连接
    			ConnectivityManager cm = (ConnectivityManager)getSystemService(
    							Context.CONNECTIVITY_SERVICE);
    			NetworkInfo ni = cm.getActiveNetworkInfo();
    			// The network is checked once before polling starts, not on every pass.
    			if (ni != null && ni.isAvailable()) {
    				while (!isStop) {
    					try {
    						//暂停一段时间，或最终停止线程
    						Thread.sleep(10000);
    						//更新地图
    						System.out.println("更新地图");
                    		// points is replaced with the full result of each request; with
                    		// isfirst false lasttime is not moved, so each request uses the same
                    		// start time.
                    		points=formPoints(getGpsPoint(deviceid,lasttime,false));
         				    	if(points!=null&&points.size()>0){
         				    		Message msg2 = new Message();   
         		         			msg2.what=0;
         		         			myHandler.sendMessage(msg2);
         		                  }
    						
    					} catch (InterruptedException e){
    						e.printStackTrace();
    					}
    				}
    			}else{
    				//提示网络错误
    				Toast.makeText(Route.this, "没有可用的网络连接，请开启！", Toast.LENGTH_SHORT).show();
    				// Without a network the thread ends, and polling does not restart for this
    				// activity.
    				break;
    			}
    			Looper.myLooper().quit();
    			Looper.loop();
        	}
        }
    };
}
