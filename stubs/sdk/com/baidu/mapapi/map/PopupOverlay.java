/*
 * Stand-in for Baidu's map SDK 2.x (not available here): the pop-up bubble, keeping the view and
 * point it shows.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {
    private View view;
    private GeoPoint point;

    public PopupOverlay(MapView mapView, PopupClickListener listener) {
    }

    public void showPopup(View view, GeoPoint point, int yOffset) {
        this.view = view;
        this.point = point;
    }

    public void hidePop() {
        view = null;
        point = null;
    }
}
