/*
 * Tests the exam-area map KaoshiPlace and the site screen KDfun it leads to. A map is reached from
 * the first exam in the calendar, or from the "kwt:groupkd" link of the sites web page. The map
 * shows areas as markers on the first overlay and as rows of the pop-up list. Tapping a marker or
 * a row drills down one level. A "返回上一级" row at index 0 goes back up and has no marker. showing()
 * waits until rows and marker count agree, since both are loaded after the screen appears.
 */
package com.zenretec.kscalendar;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import kszj.kwt.R;
import kszj.kwt.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubRunner;

/** The exam-area map of an exam (KaoshiPlace) and an exam site's functions (KDfun). */
@RunWith(StubRunner.class)
public class KaoshiPlaceTest {
    static ItemizedOverlay<?> markers(KaoshiPlace p) {
        MapView mv = p.findViewById(R.id.bmapView);
        // Null when no overlay has been added yet, so showing() keeps waiting instead of failing.
        return mv.getOverlays().isEmpty() ? null : (ItemizedOverlay<?>) mv.getOverlays().get(0);
    }

    static String rows(KaoshiPlace p) {
        ListView lv = p.findViewById(R.id.poplist);
        StringBuilder s = new StringBuilder();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // Joins the "name" value of each row with commas, giving for example "成都市,绵阳市". With
            // no adapter the result is empty.
            s.append(s.length() == 0 ? "" : ",").append(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("name"));
        }
        return s.toString();
    }

    static void showing(KaoshiPlace p, String rows, int markers) {
        until(() -> rows.equals(rows(p)) && markers(p) != null && markers(p).size() == markers);
    }

    static String opens(Activity a, int button) {
        a.findViewById(button).performClick();
        // Returns the class name of the screen the click started and removes it from the queue.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The map of the first exam of the calendar, from the menu: its cities. */
    static KaoshiPlace examMap() {
        KSCalendar cal = (KSCalendar) open("zhangsan", "123456", "kaowucx");
        until(() -> CalendarTest.listed(cal, "2026年下半年公务员笔试"));
        tap(CalendarTest.list(cal), 0);
        KaoshiPlace place = next(cal);
        showing(place, "成都市,绵阳市", 2);
        return place;
    }

    @Test
    public void areasDrillDownAndBackAndASiteOpensItsFunctions() {
        KaoshiPlace place = examMap();

        markers(place).onTap(0);
        TextView content = ReflectionHelpers.getField(place, "content1");
        assertEquals("成都市", content.getText().toString());
        content.performClick();
        // Inside an area the list gains the "返回上一级" row, so four rows go with three markers.
        showing(place, "返回上一级,锦江区,金牛区,武侯区", 3);

        place.findViewById(R.id.mapchange).performClick();
        assertEquals(View.VISIBLE, place.findViewById(R.id.poplistlinear).getVisibility());
        ListView pop = place.findViewById(R.id.poplist);
        // Index 3 is 武侯区, because index 0 is the back row.
        tap(pop, 3);
        showing(place, "返回上一级,成都市第七中学,四川大学望江校区", 2);
        tap(pop, 0);
        showing(place, "返回上一级,锦江区,金牛区,武侯区", 3);
        tap(pop, 2);
        // Index 2 is 金牛区, which has a single site.
        showing(place, "返回上一级,西南交通大学九里堤校区", 1);
        // Index 1 is that site, the row after the back row, and tapping it opens KDfun.
        tap(pop, 1);

        KDfun fun = next(place);
        Intent it = fun.getIntent();
        assertEquals("104", it.getStringExtra("kdid"));
        assertEquals("510106", it.getStringExtra("kqid"));
        assertEquals("西南交通大学九里堤校区", ((TextView) fun.findViewById(R.id.kdname)).getText().toString());
        // yqjk is invisible when KDfun is opened for a single site.
        assertEquals(View.INVISIBLE, fun.findViewById(R.id.yqjk).getVisibility());
        assertEquals("com.zenretec.kaowu.kaodianinfo.ShangBaoKDList", opens(fun, R.id.kdfile));
        assertEquals("com.zenretec.kaowu.kaodianinfo.SearchInfoList", opens(fun, R.id.xxtj));
        assertEquals(PlanList.class.getName(), opens(fun, R.id.sjgz));
        assertEquals("com.zenretec.kaowu.personmanage.PersonManage", opens(fun, R.id.qkbg));
    }

    /** The sites page's area link names no exam: the map shows the area's child areas. */
    @Test
    public void areaLinkOfAWebPageShowsTheAreasChildren() {
        login("zhangsan", "123456");
        WebPages page = start(WebPages.class, new Intent().putExtra("appname", "考点").putExtra("url", "https://kuang.scpta.gov.cn/pages/sites.html"));
        WebView wv = page.findViewById(R.id.webkitWebView1);
        // The link is passed straight to the page's WebViewClient. The text after '?' names the
        // area, and no back row is shown.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "kwt:groupkd?5101");
        showing(next(page), "锦江区,金牛区,武侯区", 3);
    }

    /** 考点查询 of an area opens the portal's page of the exam's sites that bear the area's name. */
    @Test
    public void siteQueryOfAnAreaListsTheExamsSitesOfThatName() throws Exception {
        KaoshiPlace place = examMap();
        markers(place).onTap(0);
        ((TextView) ReflectionHelpers.getField(place, "content2")).performClick();
        KDfun fun = next(place);
        fun.findViewById(R.id.yqjk).performClick();
        String url = shadowOf((WebView) next(fun).findViewById(R.id.webkitWebView1)).getLastLoadedUrl();
        // toASCIIString percent-encodes the non-ASCII characters of the URL so URL can open it,
        // and the page is read as UTF-8.
        String html = new String(new URL(new URI(url).toASCIIString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("成都市第七中学") && html.contains("成都市盐道街中学") && !html.contains("四川大学"));
    }
}
