/*
 * Stand-in for Baidu's map SDK (not available here): the manager's network and key events.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
