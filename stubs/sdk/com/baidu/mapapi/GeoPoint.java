/*
 * Stand-in for Baidu's map SDK 1.x (not available here): a point in micro-degrees.
 */
package com.baidu.mapapi;

public class GeoPoint {
    private final int latE6;
    private final int lngE6;

    public GeoPoint(int latE6, int lngE6) {
        this.latE6 = latE6;
        this.lngE6 = lngE6;
    }

    public int getLatitudeE6() {
        return latE6;
    }

    public int getLongitudeE6() {
        return lngE6;
    }
}
