/*
 * Stand-in for Baidu's map SDK 1.x (not available here): keeps the centre and zoom.
 */
package com.baidu.mapapi;

public class MapController extends com.baidu.mapapi.map.MapController {
    public int setZoom(int level) {
        super.setZoom(level);
        return level;
    }

    public void animateTo(GeoPoint point) {
        super.animateTo(new com.baidu.platform.comapi.basestruct.GeoPoint(point.getLatitudeE6(), point.getLongitudeE6()));
    }
}
