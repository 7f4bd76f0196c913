/*
 * Stand-in for Baidu's location SDK (not available here).
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
