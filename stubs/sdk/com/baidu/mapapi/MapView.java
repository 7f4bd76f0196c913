/*
 * Stand-in for Baidu's map SDK 1.x (not available here): a plain View that keeps its
 * controller's centre and zoom and its overlays, and draws nothing of a map. It is the 2.x
 * stand-in view under its old name, so one layout serves screens of both generations.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends com.baidu.mapapi.map.MapView {
    private final MapController controller = new MapController();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawOverlayWhenZooming(boolean on) {
    }

    @Override
    public MapController getController() {
        return controller;
    }
}
