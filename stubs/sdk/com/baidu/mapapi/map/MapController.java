/*
 * Stand-in for Baidu's map SDK 2.x (not available here): keeps the centre and zoom.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
    GeoPoint center;
    float zoom = 12;

    public float setZoom(float level) {
        zoom = level;
        return level;
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }
}
