/*
 * Stand-in for Baidu's map SDK 1.x (not available here).
 */
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
