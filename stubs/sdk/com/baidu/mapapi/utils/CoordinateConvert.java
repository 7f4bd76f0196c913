/*
 * Stand-in for Baidu's map SDK 2.x (not available here): the stand-in map works in GPS
 * coordinates, so a point is handed on unchanged.
 */
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * The SDK offsets the point into its own coordinate system; here the very argument object is
 * returned.
 */
public class CoordinateConvert {
    public static GeoPoint fromGcjToBaidu(GeoPoint point) {
        return point;
    }
}
