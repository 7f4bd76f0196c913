/*
 * Checks KWTApp's location handling by feeding fixes through Robolectric's LocationManager shadow.
 * fix simulates a GPS position and starts the app's static location client, and moves counts the
 * broadcasts that report the user's own move. The test stores a last position and then sends a fix
 * a few kilometres away, expecting it posted to the stub GeoApi and broadcast once. It then sends
 * a fix a few metres on and expects it only written to local storage.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.GeoApi;
import stubserver.StubRunner;

/** KWTApp's location handling: a move of over 100 m is sent on, a smaller one only stored. */
@RunWith(StubRunner.class)
public class KWTAppTest {
    /**
     * Simulates the fix on the shadowed LocationManager, then starts KWTApp's static client so
     * that it picks the fix up.
     */
    static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        KWTApp app = (KWTApp) RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        KWTApp.mLocationClient.start();
    }

    /**
     * Counts only broadcasts with action kszj.kwt.mainfriend and Maintype 16. getShort returns 0
     * for an extra stored as another type, so such a broadcast is not counted.
     */
    static long moves() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "kszj.kwt.mainfriend".equals(i.getAction()) && i.getExtras().getShort("Maintype") == 16).count();
    }


    @Test
    public void aMoveOfOver100mSendsTheOwnPositionAndASmallOneIsOnlyStored() throws Exception {
        FilesKit.login("zhangsan", "123456");
        KWTApp app = (KWTApp) RuntimeEnvironment.getApplication();
        assertNotNull(app.mBMapMan);
        Robolectric.buildActivity(MainActivity.class).setup();
        MyToos.setLocalLocation(app, 30.6570, 104.0657, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        KWTApp.requesttimes = 2;
        // From the stored 30.6570, 104.0657 to 30.6343, 104.0573 is about 2.5 km north-south and
        // 0.8 km east-west, well over 100 m, so this fix must be sent.
        fix(30.6343, 104.0573);
        until(() -> GeoApi.LAST_POINTS.containsKey("1001"));
        assertEquals(30.6343, new org.json.JSONObject(GeoApi.LAST_POINTS.get("1001")).getDouble("lat"), 1e-9);
        assertEquals(1, moves());
        assertTrue(!KWTApp.mLocationClient.isStarted());

        // Only about 22 m north and 10 m east of the previous fix, which is under 100 m, so this
        // fix is only stored and the move count stays at 1.
        fix(30.6345, 104.0574);
        until(() -> "30.6345".equals(MyToos.getLocalLocation(app).get("lat")));
        HashMap<String, Object> stored = MyToos.getLocalLocation(app);
        assertEquals("104.0574", stored.get("lng"));
        assertEquals(1, moves());
    }
}
