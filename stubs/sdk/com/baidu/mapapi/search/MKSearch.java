/*
 * Stand-in for Baidu's search SDK 2.x (a web service, not available here): answers from the place
 * list of Places. reverseGeocode gives the nearest place's address, poiSearchNearBy the places
 * matching the keyword within the radius, poiSearchInCity those in that city. The result comes
 * through the listener on the main thread; nothing found comes as a null result with error 100.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

import org.json.JSONObject;

/**
 * Offers only reverse geocoding and two place searches, with all matches in one result; the SDK
 * also plans routes, finds bus lines and pages place results.
 */
public class MKSearch {
    /** The result type of a place search. */
    public static final int TYPE_POI_LIST = 11;

    private MKSearchListener listener;

    /**
     * The manager argument is ignored here, while the SDK needs an initialised manager for any
     * search.
     */
    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return listener != null;
    }

    public int reverseGeocode(final GeoPoint pt) {
        if (listener == null || pt == null) {
            return -1;
        }
        final JSONObject place = Places.nearest(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6);
        post(new Runnable() {
            @Override
            public void run() {
                if (place == null) {
                    listener.onGetAddrResult(null, Places.ERROR_RESULT_NOT_FOUND);
                    return;
                }
                MKAddrInfo info = new MKAddrInfo();
                info.type = MKAddrInfo.MK_REVERSEGEOCODE;
                info.geoPt = pt;
                info.strAddr = place.optString("address");
                listener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }

    public int poiSearchNearBy(String key, GeoPoint pt, int radius) {
        if (listener == null || pt == null) {
            return -1;
        }
        return deliver(Places.near(key, pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6, radius));
    }

    public int poiSearchInCity(String city, String key) {
        if (listener == null || city == null) {
            return -1;
        }
        return deliver(Places.inCity(city, key));
    }

    private int deliver(List<JSONObject> found) {
        final MKPoiResult result = found.isEmpty() ? null : new MKPoiResult();
        for (JSONObject p : found) {
            MKPoiInfo info = new MKPoiInfo();
            info.name = p.optString("name");
            info.address = p.optString("address");
            info.city = p.optString("city");
            info.pt = new GeoPoint((int) (p.optDouble("lat") * 1e6), (int) (p.optDouble("lng") * 1e6));
            result.getAllPoi().add(info);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetPoiResult(result, TYPE_POI_LIST, result == null ? Places.ERROR_RESULT_NOT_FOUND : 0);
            }
        });
        return 0;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
