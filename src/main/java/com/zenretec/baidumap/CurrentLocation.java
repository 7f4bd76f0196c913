package com.zenretec.baidumap;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.json.JSONObject;

public class CurrentLocation extends MapActivity{
	private  MapView mMapView = null;
	private LocationListener mLocationListener = null;	
	private MyLocationOverlay mLocationOverlay = null;
	private MKSearch msearch;
	private GeoPoint pt;	
	private ProgressDialog pdialog=null;
	private TextView addres;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.map);
		KWTApp app = (KWTApp)this.getApplication();
		// The map manager lives on the application object and is created once, then shared by
		// every screen that needs it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(KWTApp.mStrKey,
					new KWTApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(app.mBMapMan);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		//设置在缩放动画过程中也显示overlay
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getController().setZoom(16);
		addres = (TextView)findViewById(R.id.place);
		
		//定位图层初始化
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		//添加定位图层
		mMapView.getOverlays().add(mLocationOverlay);
		
		msearch = new MKSearch();
		msearch.init(app.mBMapMan, new MKSearchListener(){

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A nonzero code means reverse geocoding failed; show the code and put fallback
				// text in the address field.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					 Toast.makeText(CurrentLocation.this, str, Toast.LENGTH_LONG).show();
					 addres.setText("中文地址暂时无法获取！");
					 return;
				}
				addres.setText(res.strAddr);		
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {
			}});
		mLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				if (location != null){	
					// GeoPoint takes integer microdegrees, so a latitude of 39.915 becomes
					// 39915000; the cast truncates anything beyond six decimals.
					pt = new GeoPoint((int)(location.getLatitude() * 1e6), 
							(int)(location.getLongitude() * 1e6));
					mMapView.getController().animateTo(pt);	
					msearch.reverseGeocode(pt);		
				}				
			}				
		};		
		Button curl =(Button) this.findViewById(R.id.mylocation);
		//初始化curl按钮事件
		curl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				KWTApp app = (KWTApp)CurrentLocation.this.getApplication();
				HashMap<String, Object> location = getMyLocation(app);
				if (location.get("lat") == null) {
					return;
				}
				String weizhi = location.get("lat").toString()+"坐标"+location.get("lng").toString();
				Toast.makeText(CurrentLocation.this.getApplicationContext(), weizhi, Toast.LENGTH_SHORT).show();
			}			
		});	
	}
	
	@Override
	protected void onPause() {
		KWTApp app = (KWTApp)this.getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		KWTApp app = (KWTApp)this.getApplication();
		
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		mLocationOverlay.enableMyLocation();
		app.mBMapMan.start();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	public void showProDialog(final String mes) {
    	Thread t =new Thread(new Runnable(){
			@Override
			public void run() {
				// Creating a dialog on this worker thread needs a Looper here; loop() then blocks,
				// keeping the thread alive to serve the dialog.
				Looper.prepare();
		    	pdialog = new ProgressDialog(CurrentLocation.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);			
				pdialog.show();	
				Looper.loop();
			}});
    	t.start();
    }
	/**
	 * The context must be the KWTApp instance because of the cast. Returns "lat" and "lng" in
	 * degrees as doubles.
	 */
	public static HashMap<String,Object> getMyLocation(Context context){
		final KWTApp app = (KWTApp)context;
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(app);
			app.mBMapMan.init(KWTApp.mStrKey,
					new KWTApp.MyGeneralListener());
		}
		 final HashMap<String,Object> relocation = new HashMap<String,Object>();
		 LocationListener mLocationListener = new LocationListener(){
				@Override
				public void onLocationChanged(Location location) {
					if (location != null){						
							relocation.put("lat", location.getLatitude());
							relocation.put("lng", location.getLongitude());
							// The listener unregisters itself after its first non-null fix, so only
							// that one fix is written to the map. The manager stays on: the map
							// screen, the only caller, starts and stops it as it resumes and pauses.
							app.mBMapMan.getLocationManager().removeUpdates(this);
					}
				}				
			};
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.start();
		//尚未收到定位结果时使用最近一次的位置
		if(relocation==null ||relocation.get("lat")==null){
			Location lastlocation = app.mBMapMan.getLocationManager().getLocationInfo();
			if (lastlocation != null) {
				relocation.put("lat", lastlocation.getLatitude());
				relocation.put("lng", lastlocation.getLongitude());
			}
		}
		return relocation;
	}

	/**
	 * 发送自己的当前位置。Called on a background thread (MainActivity, Maintype 16) with the
	 * stored own position ("lat", "lng"); the server keeps it as this user's last phone point.
	 */
	public static boolean sendOwnLocation(HashMap<String, Object> location) {
		try {
			HttpPost httpPost = new HttpPost(Login.newurl + "mobilepoint?");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("lat", location.get("lat").toString()));
			params.add(new BasicNameValuePair("lng", location.get("lng").toString()));
			params.add(new BasicNameValuePair("deviceType", "2"));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpclient = AppList.getNewHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore()
						.addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			String str = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				return new JSONObject(str).getInt("errorCode") == 0;
			}
		} catch (Exception e) {
			System.out.println("Location:发送定位失败");
			e.printStackTrace();
		}
		return false;
	}
}
