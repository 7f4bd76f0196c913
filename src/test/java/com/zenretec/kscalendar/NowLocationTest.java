/*
 * Tests NowLocation, the map opened by a "kwt:singlekd" link of the sites web page. The link's
 * fields, separated by '&', centre the map on a site. Nearby places are then added as a new
 * overlay per search. lastMarker() reads the newest result from the last item of the last overlay.
 */
package com.zenretec.kscalendar;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;

import kszj.kwt.R;
import kszj.kwt.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class NowLocationTest {
    static String lastMarker(MapView mv) {
        // Each search adds an overlay, so the last overlay and its last item hold the latest
        // result.
        ItemizedOverlay<?> o = (ItemizedOverlay<?>) mv.getOverlays().get(mv.getOverlays().size() - 1);
        return o.getItem(o.size() - 1).getSnippet();
    }


    @Test
    public void siteLinkCentresTheMapAndFindsHotelsNearbyThenRestaurantsInACity() {
        WebPages page = start(WebPages.class, new Intent().putExtra("appname", "考点").putExtra("url", "https://kuang.scpta.gov.cn/pages/sites.html"));
        WebView wv = page.findViewById(R.id.webkitWebView1);
        // Fields after '?' are name, latitude, longitude and address, separated by '&'.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "kwt:singlekd?成都市第七中学&30.6343&104.0573&四川省成都市武侯区林荫中街1号");
        NowLocation map = next(page);
        MapView mv = map.findViewById(R.id.bmapView);
        until(() -> mv.getOverlays().size() == 2);
        // Latitude 30.6343 times 10^6 is 30634300.
        assertEquals(30634300, mv.getMapCenter().getLatitudeE6());
        assertEquals("林荫街酒店", lastMarker(mv));

        ((EditText) map.findViewById(R.id.inputcity)).setText("绵阳");
        map.findViewById(R.id.selecthotel).performClick();
        until(() -> mv.getOverlays().size() == 3);
        // After the hotel search in the typed city, the same button reads "餐饮" and the result is a
        // restaurant.
        assertEquals("餐饮", ((Button) map.findViewById(R.id.selecthotel)).getText().toString());
        assertEquals("涪城老街饭馆", lastMarker(mv));
        assertEquals(31463000, mv.getMapCenter().getLatitudeE6());
        // The centre moves to the city, at 31.463 and 104.731 (31463000 and 104731000 in E6
        // units).
        assertEquals(104731000, mv.getMapCenter().getLongitudeE6());

        ((EditText) map.findViewById(R.id.inputcity)).setText("拉萨");
        map.findViewById(R.id.mylocation).performClick();
        until(() -> "抱歉，未找到结果".equals(toast()));
        // A search with no result shows the toast and adds no overlay.
        assertEquals(3, mv.getOverlays().size());
    }
}
