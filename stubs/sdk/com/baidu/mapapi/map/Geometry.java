/*
 * Stand-in for Baidu's map SDK 2.x (not available here): the shape of a Graphic.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
    GeoPoint[] points = new GeoPoint[0];

    public void setPolyLine(GeoPoint[] points) {
        this.points = points;
    }
}
