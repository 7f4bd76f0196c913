/*
 * Stand-in for Baidu's map SDK 2.x (a renderer, not available here): a plain View that keeps its
 * controller's centre and zoom and its overlays, and draws nothing of a map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<>();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void refresh() {
        invalidate();
    }

    public GeoPoint getMapCenter() {
        return getController().center;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
        overlays.clear();
    }

    public void onSaveInstanceState(Bundle state) {
    }

    public void onRestoreInstanceState(Bundle state) {
    }
}
