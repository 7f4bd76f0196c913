/*
 * Stand-in for Baidu's map SDK 2.x (not available here): a geocoding result; type 1 is a
 * reverse-geocoding one.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Only the type, point and address are kept; the SDK's result also gives the address split into
 * parts.
 */
public class MKAddrInfo {
    public static final int MK_REVERSEGEOCODE = 1;

    public int type;
    public GeoPoint geoPt;
    public String strAddr;
}
