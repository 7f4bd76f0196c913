/*
 * Shows one vehicle's GPS track on a map and keeps it up to date. On create, a background task
 * fetches the device's last known position and time and turns the position into an address. It
 * then posts messages 3 and 2 to myHandler, which place a marker, fill the time and address labels
 * and send message 1. Message 1 fetches the newest track point from that time, draws it and starts
 * a thread that polls for new points every 10 seconds; each non-empty result comes back through
 * message 0 to be redrawn and given an address. The handler, the tasks and the poller share lat,
 * lng, creatOn, lasttime, points and planstrpoint as fields, and isStop ends the polling.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zenretec.baidumap.BMapUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class CarMapRoute extends Activity{
	private Button callPhone,showInfo;
	private MapController mMapController; 

	private LinearLayout carinfo;
	private TextView companyName,carnumber,carphone,curtime,curlocation;
	private AlertDialog dialog;
	/**
	 * Filled from the launching intent's extras in onCreate; car_number, phoneno and planname only
	 * feed the labels set in init.
	 */
	private String car_number,phoneno,deviceid,pointaddr,planname;
	private String planid;
	/**
	 * Address text from the latest geocoding, shown after the "位置：" label.
	 */
	private String planstrpoint  ;
	

	/**
	 * Time of the newest known point, either formatted from the device's last-fix seconds or
	 * copied from a track point's CreatedOn.
	 */
	private String creatOn;
	private List<GeoPoint> points;
	
	private Thread mThread;
	/**
	 * Start time sent with each poll; it has a comma between date and time, as set from creatOn or
	 * from CreatedOn with its space replaced.
	 */
	private String lasttime="";
	/**
	 * Set by getDevInfo to the server's errorMessage or to a local failure text.
	 */
	private String errormes="";
	
	private boolean isinfoshow = true;
	
	private MapView mMapView;
	
	/**
	 * Created with no looper argument while the activity is built, so it is bound to the main
	 * thread and every case may touch views and overlays.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
		   switch (msg.what) {

		   // Sent by the poller after it has stored a non-empty list in points; clears the map,
		   // draws the track and moves to its last point.
		   case 0:
				clearClick();
				GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mMapView);
				mMapView. getOverlays().add(graphicsOverlay);
				graphicsOverlay.setData( BMapUtil.drawLine(points)); 
				
				MarkerOverlay mapOverlay = new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal),mMapView);
				// The marker and the camera both use the last point, the newest one in the
				// server's order.
				OverlayItem item1 = new OverlayItem(points.get(points.size()-1), "", "");
				mapOverlay.addItem(item1);
				mMapView.getOverlays().add(mapOverlay);
				mMapController.animateTo(points.get(points.size()-1));
				mMapView.refresh();
				// lat and lng were already updated by getPoints during the poll, so the task
				// geocodes the point just drawn and then refreshes the labels.
				AddrTask addr = new AddrTask();
	        	addr.execute();
	        	System.out.println(planstrpoint);
		        break;
	       // Sent once by case 2; it loads the newest point from creatOn and then starts the
	       // poller.
	       case 1:
		        try {
		        	// creatOn uses the "yy-MM-dd,HH:mm:ss" pattern, whose comma matches what
		        	// getPoints stores in lasttime, so the poller queries from this point on.
		        	lasttime = creatOn;
					System.out.println("转到该点："+creatOn);
					// With isfirst true, getPoints keeps only the array's last element, so
					// pointstmp holds at most one point, and it also resets lasttime from that
					// point's CreatedOn.
					List<GeoPoint> pointstmp = formPoints(getGpsPoint(deviceid,creatOn,true));				
			        if(pointstmp != null && pointstmp.size() > 0)
			        {			        	
			        	clearClick();
			        	GraphicsOverlay graphicsOverlay2 = new GraphicsOverlay(mMapView);
						mMapView. getOverlays().add(graphicsOverlay2);
						graphicsOverlay2.setData( BMapUtil.drawLine(pointstmp)); 			
						
						MarkerOverlay mapOverlay2 = new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal),mMapView);
						OverlayItem item2 = new OverlayItem(pointstmp.get(pointstmp.size()-1), "", "");
						mapOverlay2.addItem(item2);
						mMapView.getOverlays().add(mapOverlay2);
						mMapController.animateTo(pointstmp.get(pointstmp.size()-1));
			        	
			        	// Runs the geocoding request on the main thread, which the thread policy
			        	// set in onCreate permits.
			        	planstrpoint= getAddress(lat, lng);
			        	curtime.setText("时间："+creatOn);
				        curlocation.setText("位置："+planstrpoint);
				        System.out.println(planstrpoint);
		            	mMapView.refresh();
			        	// Each message 1 starts a new polling thread; in the shown flow message 1
			        	// is sent once per asyncGetDevInfo run.
			        	mThread = new Thread(mRunnable);
			        	mThread.start();		            			
			        }
					
				} catch (Exception e) {
					e.printStackTrace();
				}		           		       
		        break;
	       // Sent by asyncGetDevInfo after it has set creatOn and planstrpoint, whether or not the
	       // coordinates were zero.
	       case 2:
	    	    curtime.setText("时间："+creatOn);
		        curlocation.setText("位置："+planstrpoint);
	    	   
		        Message msg3 = new Message();
            	msg3.what = 1;
            	myHandler.sendMessage(msg3);
		        break;
	       // Sent only when the device position is non-zero; lat and lng already carry the
	       // offsets, so lat 30.006 becomes 30006000 microdegrees.
	       case 3:
	    	   
	    	   mMapController.animateTo(new GeoPoint((int)(lat* 1E6),(int)(lng* 1E6)));
	    	   List<GeoPoint> poly = new ArrayList<GeoPoint>();
	    	   poly.add(new GeoPoint((int)(lat* 1E6),(int)(lng* 1E6)));
	    	   clearClick();
				
				MarkerOverlay mapOverlay3 = new MarkerOverlay(getResources().getDrawable(R.drawable.marker_nomal),mMapView);
				OverlayItem item3 = new OverlayItem(poly.get(poly.size()-1), "", "");
				mapOverlay3.addItem(item3);
				mMapView.getOverlays().add(mapOverlay3);
				mMapController.animateTo(poly.get(poly.size()-1));
				mMapView.refresh();
	    	   break;
	       // Refreshes the labels from the shared fields with no map change.
	       case 4:
	    		curtime.setText("时间："+creatOn);
	            curlocation.setText("位置："+planstrpoint);
	    	   break;
		   }
		           
		}
		
	};
	
	/**
	 * Set by the back key, the back button and onDestroy; both loops of mRunnable check it.
	 */
	private boolean isStop = false;
	/**
	 * Offset coordinates of the newest point; 0 means no position yet, as checked in onResume,
	 * getAddress and asyncGetDevInfo.
	 */
	private Double lat=0.0;
	private Double lng =0.0;
	/**
	 * The device's coordinates as received, before the offsets are added.
	 */
	private Double latsource=0.0;
	private Double lngsource =0.0;
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back stops polling before finishing and reports the key as handled; other keys go to the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.isStop = true;
			this.finish();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Message 1 of myHandler fetches the track and the address on the UI thread; let it.
	    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
	    // The map manager is created once and kept on the application object, so later openings of
	    // this screen reuse it.
	    if(((KWTApp)this.getApplication()).mBMapMan==null){
			((KWTApp)this.getApplication()).mBMapMan=new BMapManager(getApplicationContext());
			((KWTApp)this.getApplication()).mBMapMan.init(new KWTApp.MyGeneralListener());
		}
	    setContentView(R.layout.trackcarmap);
	    isStop = false;
	    
	    // A missing extra leaves the field null, and encodeParam then sends it as the text "null".
	    deviceid = this.getIntent().getStringExtra("gpsnum");
	    planid = this.getIntent().getStringExtra("planid");
	    planname = this.getIntent().getStringExtra("planname");
	    car_number = this.getIntent().getStringExtra("cur_number");
	    phoneno = this.getIntent().getStringExtra("phoneno");

		// init writes the labels from the extras, so the extras must be read first.
		init();

		mMapView = (MapView)findViewById(R.id.mapview1);
		mMapController=mMapView.getController();
		mMapView.setBuiltInZoomControls(true); 
		mMapController.setZoom(17);
		
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在解析地理位置！");
	    
        // Starts the chain of messages 3, 2, 1 that leads to polling.
        asyncGetDevInfo();
	   
	}

	/**
	 * Turns parsed points into map points; null input gives null, and an empty list gives an empty
	 * list.
	 */
	public static List<GeoPoint> formPoints(ArrayList<HashMap<String, Object>> points){      
        List<GeoPoint> poly = null; 
        if(points != null )
        {
        	poly = new ArrayList<GeoPoint>();
        	for(int i = 0; i < points.size(); i ++){  
        		// Example: Latitude "30.0" and Longitude "120.0" give 30.006 and 120.0065, stored
        		// as 30006000 and 120006500 microdegrees.
        		double lat = Double.parseDouble(points.get(i).get("Latitude").toString()) +0.006;
        		double lng =Double.parseDouble(points.get(i).get("Longitude").toString())+0.0065;
        		// The cast truncates toward zero, so digits finer than one microdegree are
        		// dropped.
        		GeoPoint p = new GeoPoint((int)(lat* 1E6), (int)(lng* 1E6));  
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
	    // Re-centres on the last position only once one is known.
	    if(lat != 0 &&lng !=0 ){
		    mMapController.animateTo(new GeoPoint((int)(lat* 1E6),(int)(lng* 1E6)));
	    }
	   
	}
	@Override
	protected void onDestroy() {
	    // Stops the poller's loops; a thread already sleeping finishes its current pass first.
	    isStop = true;
	    mMapView.destroy();
	    super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);
	    mMapView.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	    super.onRestoreInstanceState(savedInstanceState);
	    mMapView.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Fetches track points for a device from the given start time, posting with both values
	 * URL-encoded in the query string. Only an HTTP 200 body is parsed; any other status returns
	 * an empty list. Any exception shows a toast and returns null, so callers receive no partial
	 * result.
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint(String DeviceID,String starttime,boolean isfirst) {
		 ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();  
	        try {  
	        	// Both values are URL-encoded, so the comma and colons in the time string are sent
	        	// escaped.
	        	String url = "http://gps.example:8085/GpsPhone_GR/gps.aspx?DeviceID="+encodeParam(DeviceID)+"&d="+encodeParam(starttime);
	        	System.out.println("计划"+url);
			 HttpPost httpPost = new HttpPost(url); 
			 DefaultHttpClient httpclient = new DefaultHttpClient();
			 HttpResponse response = httpclient.execute(httpPost);	 			 
			 HttpEntity entity = response.getEntity();  	 
			 String str = EntityUtils.toString(entity);  
			 int status_code = response.getStatusLine().getStatusCode(); 
			 // The body is read before the status check, and a non-200 reply leaves the list empty
			 // rather than null.
			 if(status_code==200) 
			 {
			     System.out.println("gpsPoints" + status_code + "  " + str);			     
			     pointlist = getPoints(str,isfirst);
			 }

	        } catch (Exception e) {  
			 System.out.println("getgpspoint error happened  ");
			 Toast.makeText(getApplicationContext(), "获取GPS信息失败！", Toast.LENGTH_SHORT).show();
	            e.printStackTrace();  
	            pointlist = null;  
	        } 
	        
	        return pointlist;  
	}
	/**
	 * Parses a JSON array of track points into maps and, as a side effect, sets lat, lng and
	 * creatOn from the last entry.
	 */
	public ArrayList<HashMap<String, Object>> getPoints(String str,boolean isfirst)
	{
		ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();
		// An exact "[]" (in any case) gives null, while other empty arrays give an empty list.
		if(str.equalsIgnoreCase("[]"))
		{
			pointlist = null;
		}
		else {
	            JSONArray jArr;
				try {
					jArr = new JSONArray(str);
					 if(jArr.length()>0)
			            {
						 // The first fetch keeps only the newest, last element; polls keep every
						 // element in order.
						 if(isfirst){
				        	 HashMap<String, Object> point = new HashMap<String, Object>();
				                 JSONObject jObj = jArr.getJSONObject(jArr.length()-1);
				                 point.put("id", jObj.getInt("id"));
				                 point.put("DeviceID", jObj.getString("DeviceID")) ;
				                 point.put("Latitude", jObj.getString("Latitude")) ;
				                 point.put("Longitude", jObj.getString("Longitude")) ;
				                 point.put("State", jObj.getString("State")) ;
				                 point.put("ErrCode", jObj.getString("ErrCode")) ;
				                 point.put("speed", jObj.getString("speed")) ;
				                 point.put("Direction", jObj.getString("Direction") );
				                 point.put("CreatedOn", jObj.getString("CreatedOn")) ;
				                 point.put("GST", jObj.getString("GST")) ;

					                pointlist.add(point);
					                // Only this branch updates lasttime; the polling branch leaves
					                // it as it was.
					                lasttime= jObj.getString("CreatedOn").replace(" ", ",");
					    	        System.out.println(lasttime);
						 }else {
			                 for (int i = 0; i < jArr.length(); i++) {
					                 HashMap<String, Object> point = new HashMap<String, Object>();
					                 JSONObject jObj = jArr.getJSONObject(i);
					                 point.put("id", jObj.getInt("id"));
					                 point.put("DeviceID", jObj.getString("DeviceID")) ;
					                 point.put("Latitude", jObj.getString("Latitude")) ;
					                 point.put("Longitude", jObj.getString("Longitude")) ;
					                 point.put("State", jObj.getString("State")) ;
					                 point.put("ErrCode", jObj.getString("ErrCode")) ;
					                 point.put("speed", jObj.getString("speed")) ;
					                 point.put("Direction", jObj.getString("Direction") );
					                 point.put("CreatedOn", jObj.getString("CreatedOn")) ;
					                 point.put("GST", jObj.getString("GST")) ;

						                pointlist.add(point);
						             }
						 }
		                 // Offsets are added as in formPoints, so lat and lng match the drawn
		                 // points; example: "30.0" gives 30.006.
		                 lat =  Double.parseDouble( pointlist.get(pointlist.size()-1).get("Latitude").toString())+0.006;
		                 lng = Double.parseDouble(pointlist.get(pointlist.size()-1).get("Longitude").toString())+0.0065;
		                 creatOn = pointlist.get(pointlist.size()-1).get("CreatedOn").toString();
		               
			            }
				} catch (JSONException e) {
					// A parse failure returns whatever was added before it, possibly an empty
					// list, and leaves lat, lng and creatOn unchanged.
					e.printStackTrace();
				}
               
		}
		
		return pointlist;
	}
	/**
	 * Marker layer for the newest point; marker taps are reported as handled with no action, taps
	 * elsewhere as not handled.
	 */
	public class MarkerOverlay extends ItemizedOverlay {
		  
	    public MarkerOverlay(Drawable defaultMarker, MapView mapView) {
	        super(defaultMarker, mapView); 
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
	/**
	 * Turns an offset position into a readable address through a JSON geocoding request in
	 * Chinese, taking the first result's formatted_address.
	 */
	public String getAddress(Double lat,Double lng){
		String place = "";
		 // Zero in either coordinate means no position, so no request is made and an empty text is
		 // returned.
		 if(lat != 0 && lng != 0 )
		 {
		    	try {
		    		// Removes the offsets before the query, so 30.006, 120.0065 is sent as roughly
		    		// 30.0, 120.0.
		    		Double doublelat = lat - 0.006;
		    		Double doublelng =lng - 0.0065;
		    		HttpPost httpPost = new HttpPost("http://maps.googleapis.com/maps/api/geocode/json?latlng="+doublelat+","+doublelng+"&sensor=false&language=Zh-cn");	
		    		DefaultHttpClient httpclient = new DefaultHttpClient();			   
					  HttpResponse response = httpclient.execute(httpPost);	 			 
					  HttpEntity entity = response.getEntity();	
					  String str = EntityUtils.toString(entity);	
					  int statusCode = response.getStatusLine().getStatusCode();
					  
					  switch (statusCode) {
				      case 200://访问成功								  
						  try {
							  JSONArray jArr = new JSONArray();
							  JSONObject jbsub;
							
								jbsub = new JSONObject(str);
								jArr = jbsub.getJSONArray("results");
								// An empty results array makes get(0) throw a JSONException, which
								// leads to the fallback text below.
								JSONObject jb = (JSONObject) jArr.get(0);
								place = jb.get("formatted_address").toString();
						} catch (JSONException e) {
							// The toast is posted to the main thread because this method also runs
							// on background threads.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), "暂时解析不到地理位置坐标！", Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
							place = "暂时获取不到地理位置";
						}					
				      		
				      	 // A non-200 status reaches here with place still empty, so the caller
				      	 // shows an empty address.
				      	 default:
				      
		    		}
					
				}catch (ClientProtocolException e) {
					// Network failures give the same fallback text as a parse failure, without a
					// toast.
					e.printStackTrace();
					place = "暂时获取不到地理位置";
				} catch (IOException e) {
					e.printStackTrace();
					place = "暂时获取不到地理位置";
				}
		    	
		 }
		 else 
			 place="";
		
		 return place;
	}
	/**
	 * Fetches track points through a signed API call instead of the plain query; the server's
	 * errorCode, not the HTTP status, decides success.
	 */
	public ArrayList<HashMap<String, Object>> getGpsPoint2(String DeviceID,String starttime,boolean isfirst) {
		 
		 	String api_key ="android";
			String call_id = "1310544496";
			String d = starttime;
			String format = "json";
			String method ="plan/GetPoints";
			String session_key =Login.sessionKey;
			String verson = "v=0.1";
			String secret_key ="YOUR_SECRET_KEY";
			// The signature covers the parameters in a fixed order with the secret key appended,
			// then is hashed by Login.getMD5Str; the secret itself is not sent.
			String sig = "api_key="+api_key+"&call_id="+call_id+"&d="+starttime+"&DeviceID="+DeviceID+"&format="+format+"&method="+method+"&session_key="+session_key+"&"+verson+
					"&"+secret_key;
			sig = Login.getMD5Str(sig);
		 ArrayList<HashMap<String, Object>> pointlist = new ArrayList<HashMap<String, Object>>();  
	        try { 
	        	
	        	List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("api_key",api_key));
		        params.add(new BasicNameValuePair("call_id", call_id));
		        params.add(new BasicNameValuePair("d", d));
		        params.add(new BasicNameValuePair("DeviceID", DeviceID));
		        params.add(new BasicNameValuePair("format", format));
		        params.add(new BasicNameValuePair("method",method));
		        // requestMobile is sent but is not part of the signed string.
		        params.add(new BasicNameValuePair("requestMobile","true"));
		        params.add(new BasicNameValuePair("session_key", session_key));
		        params.add(new BasicNameValuePair("sig", sig));
		        params.add(new BasicNameValuePair("v","0.1"));
	        	
	        	String url="http://api.example:8080/v0.1/";
	    		HttpPost httpPost;
	    		httpPost = new HttpPost(url+"plan/GetPoints?");			
	    		// The same values travel as a UTF-8 form body, with sig added.
	    		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			 DefaultHttpClient httpclient = new DefaultHttpClient();
			 HttpResponse response = httpclient.execute(httpPost);	 			 
			 HttpEntity entity = response.getEntity();  	 
			 String str = EntityUtils.toString(entity);  
			 int status_code = response.getStatusLine().getStatusCode(); 
			 System.out.println("gps列表"+status_code + "  " + str);
				
			 JSONArray jArr = new JSONArray();
			 JSONObject jb = new JSONObject(str);
			 int error =jb.getInt("errorCode");
			 String errorMessage = jb.getString("errorMessage");
			 if (error == 0) {
			     System.out.println("gpsPoints"+status_code + "  " + str);
			     pointlist = getPoints(str,isfirst);
			     
				 } else {
					// A non-zero errorCode shows the server's message and returns null.
					Toast errorT = Toast.makeText(
							getApplicationContext(),
							"获取gpspoint失败!errorCode: "+errorMessage,	Toast.LENGTH_LONG);
					 errorT.setGravity(Gravity.CENTER, 0, 0);
					 errorT.setGravity(Gravity.CENTER, 0, 0);
					 errorT.show();
					 pointlist = null;
				}
	        
	        } catch (Exception e) {  
			 System.out.println("getgpspoint error happened  ");
			 Toast.makeText(getApplicationContext(), "获取GPS信息失败！", Toast.LENGTH_SHORT).show();
	            e.printStackTrace();  
	            // Unlike getGpsPoint, failures here are rethrown to the caller rather than
	            // returned as null.
	            throw new RuntimeException(e);  
	        } 
	        
	        return pointlist;  
	}
	/**
	 * Runs getDevInfo off the main thread and hands its results to myHandler by message.
	 */
	public void asyncGetDevInfo() {
		  
	    AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>() {      

	        @Override  
	        protected void onPostExecute( final Void result)  
	        {  
	        	
	            super.onPostExecute(result);  
	            
	        }  
	        @Override
	        protected Void doInBackground(Void... params) {
	            HashMap<String, Object> dev = getDevInfo();  
	            if( dev !=null)
	            {
	            	try {
			            	  SimpleDateFormat fm = new SimpleDateFormat("yy-MM-dd,HH:mm:ss");  	  
			      	    	  // The server gives seconds, and SimpleDateFormat expects
			      	    	  // milliseconds: 1700000000 becomes 1700000000000.
			      	    	  long time = (Long.parseLong(dev.get("lasttime").toString()))*1000;
			      	    	  creatOn = fm.format(time);
				              lat = Double.parseDouble(dev.get("lat").toString());
				              lng= Double.parseDouble(dev.get("lng").toString());
				              // The raw values are kept before the offsets are added below.
				              latsource = lat;
				              lngsource = lng;
				              // Zero coordinates skip the offsets, the geocoding and the marker,
				              // so lat and lng stay 0 and later checks see no position.
				              if(lat != 0.0 && lng != 0.0 )
				              {
				            	  System.out.println("lat ="+String.valueOf(lat)+"lng="+String.valueOf(lng));
				            	  lat += 0.006;
					              lng += 0.0065;
					              planstrpoint= getAddress(lat, lng);
					              System.out.println("获取到地理位置:"+planstrpoint);
					              // Sent before message 2 on the same handler, so the marker is
					              // placed before the labels and the track fetch.
					              Message msg3 = new Message();
					              msg3.what = 3;
					              myHandler.sendMessage(msg3);
				              }

			      	  
			      	  // Sent even without coordinates; case 2 then fetches the track from creatOn.
			      	  Message msg2 = new Message();
			          msg2.what = 2;
			          myHandler.sendMessage(msg2);

			      	 
	            }catch (Exception e) {
	    			// A parse error stops before message 2, so polling never starts.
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
	 * Asks the server for the device's last position and fix time; returns a map with lat, lng and
	 * lasttime, or null with errormes set.
	 */
	public HashMap<String, Object> getDevInfo() {  
		HashMap<String, Object> dev = new HashMap<String, Object>() ;
	        try {  
			 // Login.newurl supplies the base address; only the device ID is encoded.
			 HttpPost httpPost = new HttpPost(Login.newurl + "trackcarlastpoint?device=" + encodeParam(deviceid));
			 HttpClient httpclient = AppList.getNewHttpClient();

				// Copies the stored session cookies into this client so the request is sent with
				// the same login.
				for (int i = 0; i < KWTApp.cookies.size(); i++) {
					((AbstractHttpClient) httpclient).getCookieStore()
							.addCookie(KWTApp.cookies.get(i));
				}
			 HttpResponse response = httpclient.execute(httpPost);	 			 
			 HttpEntity entity = response.getEntity();  	 
			 String str = EntityUtils.toString(entity);  
			 int status_code = response.getStatusLine().getStatusCode(); 
			// Any non-200 status, a non-zero errorCode or an empty result all give null.
			if (status_code == 200) {
				System.out.println("设备信息re：" + status_code + "  " + str);

				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes=jb.getString("errorMessage");
				if (error == 0) {
					
					// getString returns the JSON text of an object result, so only an empty result
					// string counts as no data.
					if (jb.getString("result").equalsIgnoreCase("")) {
						errormes = "没有相关数据";
						dev =null;
					}else {
						JSONObject jObj = jb.getJSONObject("result");
						// Values are stored as Double and Long; asyncGetDevInfo converts them back
						// through toString.
						dev.put("lat",jObj.getDouble("lat")) ;
						dev.put("lng",jObj.getDouble("lng")) ;
						dev.put("lasttime",jObj.getLong("lasttime")) ;
					}
				} else {
					dev = null;
				}

			} else {
				dev = null;
				errormes = "获取设备信息失败！";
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
	 * Binds the info panel and buttons and fills the labels from the intent extras.
	 */
	public void init() {
		carinfo = (LinearLayout) findViewById(R.id.infolayout);
		companyName = (TextView) findViewById(R.id.companyname);
		carnumber = (TextView) findViewById(R.id.carnumber);
		carphone = (TextView) findViewById(R.id.phone);
		curtime = (TextView) findViewById(R.id.curtime);
		curlocation = (TextView) findViewById(R.id.curlocation);

		callPhone = (Button) findViewById(R.id.call);
		showInfo = (Button) findViewById(R.id.showinfo);
		callPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog alert = new AlertDialog.Builder(CarMapRoute.this)
						.setTitle("即将拨打司机电话")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// The number is taken back from the label by removing its
										// "电话：" prefix.
										String phno = carphone.getText()
												.toString().replace("电话：", "").trim();
										// Only numbers that pass isPhoneNumberValid are dialled;
										// ACTION_CALL needs the call-phone permission.
										if (!isPhoneNumberValid(phno)) {
											Toast.makeText(CarMapRoute.this,
													"电话号码不正确",
													Toast.LENGTH_SHORT).show();
										} else {
											Intent myIntentDial = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:" + phno));
											startActivity(myIntentDial);
										}
									}

								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										dialog.dismiss();
									}
								}).create();

				alert.show();
			}

		});
		showInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isinfoshow mirrors the panel's visibility, so each tap flips both.
				if(isinfoshow){

					isinfoshow = false;
					carinfo.setVisibility(View.GONE);
				}else {

					isinfoshow = true;
					carinfo.setVisibility(View.VISIBLE);
				}
				
			}

		});

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same stop-then-finish order as the back key.
				isStop = true;
				CarMapRoute.this.finish();
			}

		});

		companyName.setText("单位："+planname);
		carnumber.setText("车辆：" + car_number);
		carphone.setText("电话：" + phoneno);
		curtime.setText("时间：");
		curlocation.setText("位置：正在解析地理位置...");
		// Alpha runs from 0 to 255, so 60 leaves the panel background mostly transparent.
		carinfo.getBackground().setAlpha(60);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(car_number);

	}
	/**
	 * Accepts 11 digits grouped 3-3-5 or 3-4-4, with optional brackets around the first group and
	 * an optional dash or space between groups.
	 */
	public static boolean isPhoneNumberValid( String phoneNumber) {
		boolean isValid = false;

		// Example: "(010)123-45678" matches this 3-3-5 form, and "138 1234 5678" matches the 3-4-4
		// form below.
		String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";

		String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";

		CharSequence inputStr = phoneNumber;

		Pattern pattern = Pattern.compile(expression);

		Matcher matcher = pattern.matcher(inputStr);

		Pattern pattern2 = Pattern.compile(expression2);

		Matcher matcher2 = pattern2.matcher(inputStr);

		// Anything else, such as 10 digits or other separators, is rejected.
		if (matcher.matches() || matcher2.matches()) {

			isValid = true;

		}

		return isValid;

	}
	
	/**
	 * Polls every 10 seconds from lasttime until isStop is set by the back key, the back button or
	 * onDestroy. It leaves early if no network is available. Looper.prepare gives this thread a
	 * looper so a Toast can be created on it; the looper is quit before loop(), so the thread ends.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			while (!isStop) {
				// A looper is needed here so the toast below can be created on this thread.
				Looper.prepare();
				ConnectivityManager connec = (ConnectivityManager) CarMapRoute.this
						.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = connec.getActiveNetworkInfo();
				// The network is checked once per pass of the outer loop; with none, break ends
				// the thread.
				if (networkinfo == null || !networkinfo.isAvailable()) {
					Toast.makeText(CarMapRoute.this, "没有可用的网络连接，请开启！", Toast.LENGTH_SHORT).show();
					break;
				}

				while (!isStop) {
					try {

						// The wait comes first, so the first poll happens 10 seconds after the
						// thread starts.
						Thread.sleep(10000);
						System.out.println("更新地图");
						// A failed request gives null and a reply without points an empty list;
						// neither is drawn, and the poller tries again.
						points = formPoints(getGpsPoint(deviceid,lasttime,false));
			        	// Case 0 of myHandler reads this shared field when it runs.
			        	if(points != null && points.size() > 0) 
						{
			        		Message msg = new Message();
				        	msg.what = 0;
				        	myHandler.sendMessage(msg);
						}

							
					} catch (InterruptedException e) {
						e.printStackTrace();
						
					}
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}
	};
	/**
	 * Geocodes the current lat and lng off the main thread, then writes both labels on the main
	 * thread.
	 */
	public class AddrTask extends AsyncTask<Void, Void, Void> {
    	@Override
		protected void onPostExecute(Void result) {
			curtime.setText("时间："+creatOn);
	        curlocation.setText("位置："+planstrpoint);
		}
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			planstrpoint= getAddress(lat, lng);
        	return null;
		}
    }
	/**
	 * Removes every overlay, so each draw replaces the earlier line and marker rather than adding
	 * to them.
	 */
	public void clearClick(){
		mMapView.getOverlays().clear();
		mMapView.refresh();
	}
	/**
	 * String.valueOf turns null into "null", which is then encoded like any other text.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
}
