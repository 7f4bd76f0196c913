/*
 * Baidu map marker overlay that shows the cached view in a shared popup at the tapped item's
 * point, and hides that popup when the map is tapped elsewhere; formPoint shifts coordinates by a
 * fixed offset.
 */
package com.zenretec.baidumap;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MyLineOverLay extends ItemizedOverlay {
	/**
	 * Static, so every instance shares one popup; it must be assigned before an item is tapped.
	 */
	static PopupOverlay pop = null;
	private View viewCache;
	private List<GeoPoint> points;
	public MyLineOverLay(Drawable defaultMarker, MapView mapView,View viewCache,List<GeoPoint> points) {

		super(defaultMarker, mapView);
		this.viewCache=viewCache;
		this.points=points;
	}
	@Override
	public boolean onTap(int index) {
		// The item index is used directly on points, so points must follow the overlay's item
		// order.
		GeoPoint pt=points.get(index);
		pop.showPopup(viewCache,pt, 32);
		return true;
	}
	@Override
	public boolean onTap(GeoPoint pt, MapView mMapView) {
		if (pop != null) {
			pop.hidePop();
		}
		return false;
	}
	public List<GeoPoint> formPoint(List<GeoPoint> points)
	{
		List<GeoPoint> result=new ArrayList<GeoPoint>();
		for (int i = 0; i < points.size(); i++) {
			// In E6 units this adds 6000 to latitude and 6500 to longitude, so 39900000 becomes
			// 39906000.
			GeoPoint point = new GeoPoint(
					(int)(points.get(i).getLatitudeE6() + (0.006 * 1E6)),
					(int)(points.get(i).getLongitudeE6() + (0.0065 * 1E6)));
			result.add(point);
		}
		return result;
	}
}
