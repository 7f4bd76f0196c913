/*
 * Shows a map around a position passed in the Intent as lat and lng degrees, marks that spot, and
 * searches for places of one category near it, marking each place found. Every search goes through
 * the single msearch object, whose onGetPoiResult callback adds a marker overlay, moves the map
 * and closes the progress dialog that the search buttons open through showProDialog. The
 * mylocation button repeats the search for the category shown on selecthotel, while selecthotel
 * switches category and searches at once. Both buttons search within 5000 of pt when inputcity is
 * blank and in the typed city otherwise.
 */
package com.zenretec.kscalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import kszj.kwt.KWTApp;
import kszj.kwt.R;

public class NowLocation extends Activity {
	private MapView mMapView = null;
	private LocationListener mLocationListener = null;
	private String kdname = "";
	private String kdaddress = "";
	/**
	 * Centre for nearby searches; it is set only in onCreate when both Intent coordinates are
	 * nonzero, and otherwise stays null.
	 */
	private GeoPoint pt;
	/**
	 * One search object serves every query, so each result, whichever button started it, arrives
	 * at the listener registered in onCreate.
	 */
	private MKSearch msearch;
	private EditText inputcity;
	private Button selecthotel;
	/**
	 * Assigned on showProDialog's worker thread and set back to null by the result callback after
	 * it is dismissed.
	 */
	private ProgressDialog pdialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map manager is kept on the application object and is created and initialised only
		// once, before the MapView and MKSearch here use it.
		KWTApp app = (KWTApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new KWTApp.MyGeneralListener());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mylocation);

		mMapView = (MapView) findViewById(R.id.bmapView);
		
		mMapView.setBuiltInZoomControls(true);

		mMapView.getController().setZoom(13);
		msearch = new MKSearch();
		msearch.init(app.mBMapMan, new MKSearchListener() {
			@Override
			public void onGetSuggestionResult(MKSuggestionResult suggest,
					int iError) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {
				// A nonzero error code or a null result ends the search: the dialog is closed, a
				// no-result toast is shown and focus goes back to the map.
				if (error != 0 || result == null) {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					Toast.makeText(NowLocation.this, "抱歉，未找到结果", Toast.LENGTH_LONG)
							.show();
					mMapView.setFocusable(true);
					mMapView.setFocusableInTouchMode(true);
					mMapView.requestFocus();
					return;
				}
				// The places found are marked, each with its name; every successful search stacks one
				// more overlay on the map.
				if (result.getCurrentNumPois() > 0) {
					MyOverlay mapOverlay = new MyOverlay(getResources()
							.getDrawable(R.drawable.marker_nomal), mMapView);
					for (MKPoiInfo poi : result.getAllPoi()) {
						mapOverlay.addItem(new OverlayItem(poi.pt, "", poi.name));
					}
					mMapView.getOverlays().add(mapOverlay);
					// A search in a city moves the map to the places found; a search nearby stays at pt.
					mMapView.getController().animateTo(inputcity.getText().toString().trim()
							.equalsIgnoreCase("") ? pt : result.getAllPoi().get(0).pt);
					mMapView.refresh();
				}
				// Also reached when zero places come back, so the dialog closes even when nothing
				// new is marked.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				mMapView.setFocusable(true);
				mMapView.setFocusableInTouchMode(true);
				mMapView.requestFocus();
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
					int iError) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result,
					int iError) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
					int iError) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A failed lookup only shows a toast and leaves the map where it is.
				if (error != 0 || res == null) {
					Toast.makeText(NowLocation.this, "抱歉，解析地理位置失败",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 将地图移动到该点
				mMapView.getController().animateTo(res.geoPt);
				// 获得经纬度结果
				if (res.type == 0) {
					String strInfo = String.format("纬度：%f 经度：%f",
							res.geoPt.getLatitudeE6() / 1e6,
							res.geoPt.getLongitudeE6() / 1e6);
				}
				// 获得反向地理编码结果
				if (res.type == 1) {
					// 反地理编码：通过坐标点查找地址信息
					String strInfo = res.strAddr;
					System.out.println("解析地址：" + strInfo);
				}
			}
		});
		inputcity = (EditText) findViewById(R.id.inputcity);
		Button curl = (Button) findViewById(R.id.mylocation);
		curl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Searches for the category currently shown on selecthotel, by keyword in the
				// typed city or within 5000 of pt when the city box is blank.
				showProDialog("正在搜索周边" + selecthotel.getText().toString().trim() + "请稍后...");
				if(inputcity.getText().toString().trim().equalsIgnoreCase(""))
				{
				msearch.poiSearchNearBy(selecthotel.getText()
						.toString().trim(), pt, 5000);
				}else
				{
					msearch.poiSearchInCity(inputcity.getText()
							.toString().trim(), selecthotel.getText()
							.toString().trim());
				}
			}
		});
		ImageView iv = (ImageView) findViewById(R.id.back);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// selecthotel is assigned after the mylocation listener is attached; that listener reads
		// it only on a click, after onCreate has finished.
		selecthotel = (Button) findViewById(R.id.selecthotel);
		selecthotel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.searchlinear);
				ll.setFocusable(true);
				ll.setFocusableInTouchMode(true);
				// 酒店 becomes 餐饮 and any other text becomes 酒店; the search below then runs at once
				// for the new category.
				if (selecthotel.getText().toString().equals("酒店")) {
					selecthotel.setText("餐饮");
				} else {
					selecthotel.setText("酒店");
				}

				showProDialog("正在搜索周边" + selecthotel.getText().toString().trim() + "请稍后...");
				if(inputcity.getText().toString().trim().equalsIgnoreCase(""))
				{
				msearch.poiSearchNearBy(selecthotel.getText()
						.toString().trim(), pt, 5000);
				}else
				{
					msearch.poiSearchInCity(inputcity.getText()
							.toString().trim(), selecthotel.getText()
							.toString().trim());
				}
			}

		});
		// The extras are in degrees; multiplying by 1e6 and truncating gives GeoPoint's integer
		// millionths of a degree, e.g. 31.2304 becomes 31230400. A missing extra defaults to 0.
		int lat = (int) (getIntent().getDoubleExtra("lat", 0) * 1e6);
		int lng = (int) (getIntent().getDoubleExtra("lng", 0) * 1e6);
		kdname = getIntent().getStringExtra("Name");
		kdaddress = getIntent().getStringExtra("Address");

		// Zero in either coordinate counts as no position: no marker, no first search, and pt
		// stays null.
		if (lat != 0 && lng != 0) {
			pt = new GeoPoint(lat, lng);
			MyOverlay mapOverlay = new MyOverlay(getResources().getDrawable(
					R.drawable.marker_nomal), mMapView);
			OverlayItem item1 = new OverlayItem(pt, "", "");
			mapOverlay.addItem(item1);
			mMapView.getOverlays().add(mapOverlay);
			mMapView.refresh();
			System.out.println(lat + "     " + lng);
			showProDialog("正在搜索周边...");
			System.out.println(msearch == null);
			// The first search uses the fixed keyword 酒店 within 5000 of pt, whatever text
			// selecthotel shows.
			msearch.poiSearchNearBy("酒店", pt, 5000);
			mMapView.getController().animateTo(pt);
		}

	}
	/**
	 * Builds and shows the dialog on a new thread with its own Looper; that thread stays in
	 * Looper.loop() until the dismiss listener quits the looper. The call does not wait for the
	 * thread, so pdialog may still hold its old value when it returns.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(NowLocation.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				final Looper looper = Looper.myLooper();
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}
	/**
	 * Marker layer drawing every item with one drawable; a tap on an item returns true and does
	 * nothing else, and a tap elsewhere returns false.
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);

		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {

			return false;
		}

		@Override
		public boolean onTap(int index) {
			return true;
		}
	}

}
