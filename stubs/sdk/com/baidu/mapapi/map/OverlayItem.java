/*
 * Stand-in for Baidu's map SDK 2.x (not available here): one marker of an ItemizedOverlay.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
    private final GeoPoint point;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getSnippet() {
        return snippet;
    }
}
