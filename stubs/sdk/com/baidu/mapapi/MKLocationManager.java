/*
 * Stand-in for Baidu's map SDK 1.x (not available here): passes on what Android's
 * LocationManager reports (GPS and network providers).
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
    private final LocationManager lm;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    MKLocationManager(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(final LocationListener l) {
        if (l == null || listeners.containsKey(l)) {
            return;
        }
        android.location.LocationListener a = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                l.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(l, a);
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                lm.requestLocationUpdates(p, 0, 0, a, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // provider missing or not permitted
            }
        }
    }

    public void removeUpdates(LocationListener l) {
        android.location.LocationListener a = listeners.remove(l);
        if (a != null) {
            lm.removeUpdates(a);
        }
    }

    void removeAll() {
        for (android.location.LocationListener a : listeners.values()) {
            lm.removeUpdates(a);
        }
        listeners.clear();
    }

    /** The freshest last known fix, or null. */
    public Location getLocationInfo() {
        return lastKnown(lm);
    }

    static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (RuntimeException e) {
                // provider missing or not permitted
            }
        }
        return best;
    }
}
