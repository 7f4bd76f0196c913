/*
 * Stand-in for Baidu's map SDK 2.x (not available here): the "my location" layer; it draws
 * nothing.
 */
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
    public MyLocationOverlay(MapView mapView) {
    }

    protected boolean dispatchTap() {
        return false;
    }
}
