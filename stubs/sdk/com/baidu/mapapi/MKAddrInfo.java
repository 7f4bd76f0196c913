/*
 * Stand-in for Baidu's map SDK 1.x (not available here): a reverse-geocoding result.
 */
package com.baidu.mapapi;

public class MKAddrInfo {
    public GeoPoint geoPt;
    public String strAddr;
}
