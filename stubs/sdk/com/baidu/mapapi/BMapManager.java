/*
 * Stand-in for Baidu's map SDK (not available here): the map manager of both generations the
 * code uses, init with and without a key, start/stop/destroy, and the 1.x location manager.
 * It checks no key and reaches no server.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private final Context context;
    private MKLocationManager locationManager;
    private boolean started;

    public BMapManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Always true here, and the listener is never called. The SDK reports key-check failures
     * through onGetPermissionState.
     */
    public boolean init(MKGeneralListener listener) {
        return true;
    }

    public boolean init(String key, MKGeneralListener listener) {
        return true;
    }

    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public void destroy() {
        stop();
        if (locationManager != null) {
            locationManager.removeAll();
        }
    }

    public MKLocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new MKLocationManager(context);
        }
        return locationManager;
    }
}
