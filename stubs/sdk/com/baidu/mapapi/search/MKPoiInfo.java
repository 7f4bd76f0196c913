/*
 * Stand-in for Baidu's map SDK 2.x (not available here): one place of a search result.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * The SDK's place also has a uid, phone number and category, which this one lacks.
 */
public class MKPoiInfo {
    public String name;
    public String address;
    public String city;
    public GeoPoint pt;
}
