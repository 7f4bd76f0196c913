/*
 * Stand-in for Baidu's map SDK 1.x search (a web service, not available here): reverse geocoding
 * answers from the place list the 2.x stand-in reads (com.baidu.mapapi.search.Places); the
 * result comes through the listener on the main thread.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.Places;

import org.json.JSONObject;

public class MKSearch {
    private MKSearchListener listener;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return listener != null;
    }

    public int reverseGeocode(final GeoPoint pt) {
        if (listener == null || pt == null) {
            return -1;
        }
        final JSONObject place = Places.nearest(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (place == null) {
                    listener.onGetAddrResult(null, Places.ERROR_RESULT_NOT_FOUND);
                    return;
                }
                MKAddrInfo info = new MKAddrInfo();
                info.geoPt = pt;
                info.strAddr = place.optString("address");
                listener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }
}
