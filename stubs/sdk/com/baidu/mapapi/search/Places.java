/*
 * Part of the stand-in for Baidu's search service (not available here): the small place list
 * it answers from, stubs/server/data/places.json (the directory is the system property
 * kwt.stubs.data), which the stand-in servers' reverse geocoder reads too.
 */
package com.baidu.mapapi.search;

import com.baidu.mapapi.utils.DistanceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Places {
    /** The error code of a search that found nothing. */
    public static final int ERROR_RESULT_NOT_FOUND = 100;

    private Places() {
    }

    static List<JSONObject> all() {
        List<JSONObject> out = new ArrayList<>();
        try {
            File f = new File(System.getProperty("kwt.stubs.data", "stubs/server/data"), "places.json");
            JSONArray a = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("places");
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getJSONObject(i));
            }
        } catch (Exception e) {
            // no list: every search finds nothing
        }
        return out;
    }

    static double metres(JSONObject p, double lat, double lng) {
        return DistanceUtil.metres(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
    }

    /** The place nearest to the point, or null when the list is empty. */
    public static JSONObject nearest(double lat, double lng) {
        JSONObject best = null;
        for (JSONObject p : all()) {
            if (best == null || metres(p, lat, lng) < metres(best, lat, lng)) {
                best = p;
            }
        }
        return best;
    }

    static boolean matches(JSONObject p, String keyword) {
        return keyword == null || keyword.isEmpty() || p.optString("name").contains(keyword)
                || p.optString("kind").contains(keyword);
    }

    static List<JSONObject> near(String keyword, double lat, double lng, int radius) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : all()) {
            if (matches(p, keyword) && metres(p, lat, lng) <= radius) {
                out.add(p);
            }
        }
        return out;
    }

    static List<JSONObject> inCity(String city, String keyword) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : all()) {
            String c = p.optString("city");
            if (matches(p, keyword) && !city.isEmpty() && !c.isEmpty() && (c.contains(city) || city.contains(c))) {
                out.add(p);
            }
        }
        return out;
    }
}
