/*
 * Stand-in for Baidu's map SDK 2.x (not available here): the places a search found.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

/**
 * Every match comes in this one list, unpaged, whereas the SDK splits place results into pages.
 */
public class MKPoiResult {
    private final ArrayList<MKPoiInfo> pois = new ArrayList<>();

    public int getCurrentNumPois() {
        return pois.size();
    }

    public ArrayList<MKPoiInfo> getAllPoi() {
        return pois;
    }
}
