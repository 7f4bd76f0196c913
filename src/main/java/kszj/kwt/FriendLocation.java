/*
 * Shows one friend's position on a map as a single marker, taking the name and latitude/longitude
 * from intent extras. The app-wide map manager is created on first use, before the layout with the
 * map view is inflated. The coordinates are converted by MyToos.GPSToBmap2 and scaled to the
 * integer microdegrees GeoPoint expects. Pause, resume and destroy are forwarded to the map view.
 */
package kszj.kwt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.HashMap;

import kszj.tools.MyToos;

/**
 * 好友位置：在地图上标出好友返回的位置（lat、lng、friendname，由MyDialog转来）
 */
public class FriendLocation extends MyActivity {
	private MapView mMapView;

	@Override
	public void onCreate() {
		KWTApp app = (KWTApp) this.getApplication();
		// The manager lives on the application object, so it is created once and shared by every
		// map screen.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new KWTApp.MyGeneralListener());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendlocation);
		Intent intent = getIntent();
		String friendname = intent.getStringExtra("friendname");
		// Missing coordinates default to 0.
		double lat = intent.getDoubleExtra("lat", 0);
		double lng = intent.getDoubleExtra("lng", 0);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText((friendname == null ? "" : friendname) + "的位置");
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FriendLocation.this.finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.getController().setZoom(16.0F);
		HashMap<String, Object> map = MyToos.GPSToBmap2(lat, lng);
		// GeoPoint takes microdegrees, e.g. 39.9 becomes 39900000; the cast drops any fraction
		// below one microdegree.
		GeoPoint pt = new GeoPoint(
				(int) (Double.valueOf(map.get("lat").toString()) * 1E6),
				(int) (Double.valueOf(map.get("lng").toString()) * 1E6));
		Drawable marker = getResources().getDrawable(R.drawable.marker_nomal);
		LocationOverlay ov = new LocationOverlay(marker, mMapView);
		ov.addItem(new OverlayItem(pt, friendname, ""));
		mMapView.getOverlays().add(ov);
		mMapView.getController().animateTo(pt);
		mMapView.refresh();
	}

	@Override
	protected void onPause() {
		// The map view gets the lifecycle calls before the activity's own.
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

	/**
	 * A plain subclass, needed to construct an item overlay holding the one marker.
	 */
	class LocationOverlay extends ItemizedOverlay {
		public LocationOverlay(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}
	}
}
