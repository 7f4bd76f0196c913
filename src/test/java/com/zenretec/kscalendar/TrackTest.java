/*
 * Tests the paper-transport maps: the plan list leading to PlanCarMapRoute, the vehicle list
 * leading to the live CarMapRoute, and a web link leading to Route. Several tests wrap or replace
 * a stub route with a handler that counts requests, records them, or rewrites their answers. The
 * route previously in use is put back in finally. The tests also check that a map's polling
 * threads or timers end once it is left or destroyed.
 */
package com.zenretec.kscalendar;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;

import kszj.kwt.CarMapRoute;
import kszj.kwt.ChildAppList;
import kszj.kwt.PlanCarMapRoute;
import kszj.kwt.R;
import kszj.kwt.Route;
import kszj.kwt.WebPages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubRunner;
import stubserver.StubServers;

/** Paper-transport plans and vehicles on the map: PlanCarMapRoute, CarMapRoute and Route. */
@RunWith(StubRunner.class)
public class TrackTest {
    /** True when the map shows a track line and a marker. */
    static boolean tracked(Activity a) {
        // A track line needs at least one GraphicsOverlay holding graphics, and a marker needs any
        // ItemizedOverlay; both must be on mapview1.
        boolean line = false, marker = false;
        for (Overlay o : ((MapView) a.findViewById(R.id.mapview1)).getOverlays()) {
            line |= o instanceof GraphicsOverlay && !((GraphicsOverlay) o).getAllGraphics().isEmpty();
            marker |= o instanceof com.baidu.mapapi.map.ItemizedOverlay;
        }
        return line && marker;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ListView list(Activity a) {
        // The list is child 0 of mylayout and can be null until the screen has loaded it.
        return (ListView) ((ViewGroup) a.findViewById(R.id.mylayout)).getChildAt(0);
    }

    /** Opens the first vehicle of the vehicle list on its live map. */
    static ActivityController<CarMapRoute> liveMap() {
        TrackCarList cars = start(TrackCarList.class, new Intent());
        until(() -> list(cars) != null);
        tap(list(cars), 0);
        // Idling runs the tap's handler, so the vehicle map's intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The map is built from that started intent, so it receives the tapped vehicle's extras;
        // setup creates, starts and resumes it.
        return Robolectric.buildActivity(CarMapRoute.class, shadowOf(cars).getNextStartedActivity()).setup();
    }

    /** Follows a web page's plan-map link to the plan's route map. */
    static Route routeMap() {
        WebPages page = start(WebPages.class, new Intent().putExtra("appname", "试卷跟踪").putExtra("url", "https://kuang.scpta.gov.cn/pages/sites.html"));
        WebView wv = page.findViewById(R.id.webkitWebView1);
        // The client's shouldOverrideUrlLoading is called directly with a kwt:planmap link. This
        // acts as if the page had followed it, and it makes the page start Route.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "kwt:planmap?35800000000001&试卷押运一号线&&0&成都市第七中学&101");
        Route route = next(page);
        return route;
    }


    @Test
    public void examPlanListShowsThePlansVehicleItsTrackAndAddress() {
        // The KWGL menu opens a ChildAppList. Its first entry leads to three exams; the first exam
        // leads to two plans; the first plan leads to a map for plan 101.
        ChildAppList kwgl = (ChildAppList) open("zhangsan", "123456", "KWGL");
        tap((ListView) kwgl.findViewById(R.id.list), 0);
        ExamList exams = next(kwgl);
        until(() -> list(exams) != null && list(exams).getAdapter().getCount() == 3);
        tap(list(exams), 0);
        PlanList plans = next(exams);
        until(() -> list(plans) != null);
        assertEquals(2, list(plans).getAdapter().getCount());
        tap(list(plans), 0);
        PlanCarMapRoute map = next(plans);
        assertEquals("101", map.getIntent().getStringExtra("planid"));
        until(() -> tracked(map) && text(map, R.id.curlocation).startsWith("位置：四川省成都市"));
        assertTrue(text(map, R.id.source_dest).contains("四川省人事考试中心-成都市第七中学"));
        map.findViewById(R.id.back).performClick();
    }

    @Test
    public void vehicleListOpensTheVehiclesLiveMap() {
        TimeZone zone = TimeZone.getDefault();
        // This counts the minutes since UTC midnight in the range 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // An offset of 930 minus that many minutes puts local time at 15:30. For example, at 02:00
        // UTC (120) the offset is +13:30, and at 20:00 UTC (1200) it is -4:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (930 - utcMinute) * 60000, "PM")); // 15:30 here now
        List<String> from = new CopyOnWriteArrayList<>();
        StubServers.Handler[] gps = new StubServers.Handler[1];
        gps[0] = StubServers.route("/gps.aspx", r -> {
            // Each request's d parameter is recorded before the request is passed to the handler
            // that was in place before. gps[0] is read at call time, after the assignment.
            from.add(r.param("d", ""));
            return gps[0].handle(r);
        });
        try {
            CarMapRoute map = liveMap().get();
            until(() -> tracked(map) && text(map, R.id.curlocation).startsWith("位置：四川省成都市"));
            assertTrue(text(map, R.id.carnumber).contains("川A·20101"));
            assertTrue(from.toString(), from.get(0).contains(",15:")); // the track starts at the last fix, in the afternoon
            map.findViewById(R.id.call).performClick();
            // The call button first asks for confirmation; the dial intent starts only after the
            // positive button is pressed and the looper has run.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent call = shadowOf(map).getNextStartedActivity();
            assertEquals("tel:13800138101", call.getData().toString());
            map.findViewById(R.id.back).performClick();
            until(() -> threads(CarMapRoute.class, true) + threads(CarMapRoute.class, false) == 0); // the poller ends
        } finally {
            StubServers.route("/gps.aspx", gps[0]);
            // The default time zone is process-wide, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** A live map that goes away without the back key stops polling too. */
    @Test
    public void aLiveMapThatIsDestroyedStopsPolling() {
        ActivityController<CarMapRoute> map = liveMap();
        // Destruction is tested only once the track is drawn and one thread counted with false is
        // running.
        until(() -> tracked(map.get()) && threads(CarMapRoute.class, false) == 1);
        map.pause().stop().destroy();
        until(() -> threads(CarMapRoute.class, true) + threads(CarMapRoute.class, false) == 0);
    }

    /** The plan's live map polls on one timer, again after the replay, and on none once left. */
    @Test
    public void thePlanMapPollsOnOneTimerAndAgainAfterTheReplay() throws Exception {
        login("zhangsan", "123456");
        long timers = timers();
        // A one-element array lets the route lambda increment the poll count.
        int[] polls = {0};
        StubServers.Handler[] gps = new StubServers.Handler[1];
        gps[0] = StubServers.route("/gps.aspx", r -> {
            polls[0]++;
            return gps[0].handle(r);
        });
        try {
            ActivityController<PlanCarMapRoute> map = Robolectric.buildActivity(PlanCarMapRoute.class, new Intent().putExtra("gpsnum", "35800000000001")
                    .putExtra("planid", "101").putExtra("planname", "试卷运送").putExtra("source_dest", "四川省人事考试中心-成都市第七中学")).setup();
            // The map has its first fix once curtime no longer says 正在获取.
            until(() -> tracked(map.get()) && !text(map.get(), R.id.curtime).contains("正在获取"));
            until(() -> timers() == timers + 1);
            // Starting the replay is followed by a pause and a resume. Any gps request after the
            // resume shows that polling restarted.
            map.get().findViewById(R.id.planreplay).performClick();
            map.pause();
            int before = polls[0];
            map.resume();
            until(() -> polls[0] > before);
            map.get().findViewById(R.id.back).performClick();
            // Back must remove the plan map's timer, returning the count to the baseline.
            until(() -> timers() == timers);
        } finally {
            StubServers.route("/gps.aspx", gps[0]);
        }
    }

    @Test
    public void aPlaceTheGeocoderCannotNameStillShowsTheVehiclesTrack() throws Exception {
        // The geocoder answers with an empty results array, so no place name can be found for the
        // fix.
        StubServers.Handler geo = StubServers.route("/maps/api/geocode/json", r -> new JSONObject().put("results", new JSONArray()));
        try {
            login("zhangsan", "123456");
            CarMapRoute map = liveMap().get();
            until(() -> tracked(map) && text(map, R.id.curlocation).equals("位置：暂时获取不到地理位置"));
            map.findViewById(R.id.back).performClick();
        } finally {
            StubServers.route("/maps/api/geocode/json", geo);
        }
    }

    @Test
    public void aPollTheServerRefusesKeepsTheVehiclesTrack() throws Exception {
        login("zhangsan", "123456");
        CarMapRoute map = liveMap().get();
        until(() -> tracked(map));
        // Polls now get status 500 with an empty body, while the track already drawn must stay.
        StubServers.Handler gps = StubServers.route("/gps.aspx", r -> new StubServers.Reply(500, "text/plain", new byte[0]));
        try {
            Thread.sleep(11000); // the map polls every 10 s
            // Idling runs whatever the failed poll posted to the main thread before the overlays
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tracked(map));
        } finally {
            StubServers.route("/gps.aspx", gps);
            // Leaving the map in finally stops its polling even when the assertion fails.
            map.findViewById(R.id.back).performClick();
        }
    }

    @Test
    public void aTrackWhosePositionsCannotBeReadIsReportedOnTheRouteMap() throws Exception {
        StubServers.Handler[] gps = new StubServers.Handler[1];
        gps[0] = StubServers.route("/gps.aspx", r -> {
            // The normal answer is fetched from the previous handler and parsed as a JSON array.
            // Then Latitude is blanked in every row.
            JSONArray rows = new JSONArray(String.valueOf(gps[0].handle(r)));
            for (int i = 0; i < rows.length(); i++) {
                rows.getJSONObject(i).put("Latitude", ""); // fixes without a position
            }
            return rows.toString();
        });
        try {
            Route route = routeMap();
            until(() -> "获取GPS信息失败！".equals(toast()));
            assertTrue(text(route, R.id.jihuaxinxi).contains("试卷押运一号线"));
            // Route is left through its back-key handler rather than a back button.
            route.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } finally {
            StubServers.route("/gps.aspx", gps[0]);
        }
    }

    @Test
    public void planMapLinkOfAWebPageOpensTheRouteMap() {
        Route route = routeMap();
        until(() -> tracked(route) && text(route, R.id.jihuaxinxi).contains("四川省成都市"));
        assertTrue(text(route, R.id.jihuaxinxi).contains("试卷押运一号线"));
        route.findViewById(R.id.planreplay).performClick();
        Intent replay = shadowOf(route).getNextStartedActivity();
        // The replay intent carries the device number that was the first field of the planmap
        // link.
        assertEquals("35800000000001", replay.getStringExtra("deviceId"));
        route.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> threads(Route.class, true) + threads(Route.class, false) == 0); // the poller ends
    }
}
