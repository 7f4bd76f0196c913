/*
 * Stand-in for Baidu's location SDK (a device service, not available here): on start() and
 * requestLocation(), and then every scan span (of 1000 ms or more) while started, it delivers on
 * the main thread the freshest position Android's LocationManager knows (GPS or network
 * provider) as a BDLocation, locType 61 for a GPS fix, 161 for a network one and 62 when there is
 * none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliver();
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(scan);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
        return 0;
    }

    private void deliver() {
        Location best = null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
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
        BDLocation result;
        if (best == null) {
            result = new BDLocation(BDLocation.TypeCriteriaException, 0, 0, format(System.currentTimeMillis()));
        } else {
            // Coordinates pass on unconverted from Android's fix. Baidu's client instead returns
            // them in the coordinate type set on its option.
            result = new BDLocation(LocationManager.GPS_PROVIDER.equals(best.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
                    best.getLatitude(), best.getLongitude(),
                    format(best.getTime() > 0 ? best.getTime() : System.currentTimeMillis()));
        }
        for (BDLocationListener l : new ArrayList<>(listeners)) {
            l.onReceiveLocation(result);
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
