/*
 * Stand-in for Google's reverse geocoder (maps/api/geocode/json?latlng=lat,lng; not reachable
 * here): it answers with the nearest place of stubs/server/data/places.json, the list the map
 * SDK stand-in searches too. Also the exam server's call that keeps a user's own phone position
 * (mobilepoint, sent by CurrentLocation.sendOwnLocation); the positions are in LAST_POINTS.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoApi {
    /** The last own position each user sent: user id to the JSON text {lat, lng, time}. */
    public static final Map<String, String> LAST_POINTS = new ConcurrentHashMap<>();

    private GeoApi() {
    }

    public static void register() {
        // Only latlng is read. No key is checked, though Google refuses a request without a key
        // with REQUEST_DENIED, and a point any distance away still gets the nearest listed place.
        StubServers.route("/maps/api/geocode/json", r -> {
            String[] ll = r.param("latlng", "").split(",");
            JSONObject best = null;
            double bestMetres = 0;
            if (ll.length == 2) {
                double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
                JSONArray places = StubServers.data("places").getJSONArray("places");
                for (int i = 0; i < places.length(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    double m = metres(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
                    if (best == null || m < bestMetres) {
                        best = p;
                        bestMetres = m;
                    }
                }
            }
            JSONArray results = new JSONArray();
            if (best != null) {
                // Only one result is given, with only formatted_address, where Google's results
                // also carry address_components, geometry, place_id and types.
                results.put(new JSONObject().put("formatted_address", best.getString("address")));
            }
            return new JSONObject().put("results", results).put("status", best == null ? "ZERO_RESULTS" : "OK");
        });
        StubServers.route("/api/mobilepoint", r -> {
            JSONObject u = LoginApi.user(r);
            if (u == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            double lat, lng;
            try {
                lat = Double.parseDouble(r.param("lat", ""));
                lng = Double.parseDouble(r.param("lng", ""));
            } catch (NumberFormatException e) {
                return LoginApi.error(1, "坐标错误");
            }
            LAST_POINTS.put(u.get("userid").toString(), new JSONObject().put("lat", lat).put("lng", lng)
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).toString());
            return LoginApi.ok("");
        });
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
