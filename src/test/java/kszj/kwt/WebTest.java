/*
 * Drives the app's web screens under Robolectric: the link-tree and menu screens that lead to a
 * page, the page screen's handling of kwt: links, uploads and the back key, the route map reached
 * from a page, and the scan screen's back button. The helpers below tie the tests together. shown
 * checks which URL a WebView last loaded and fetches that URL over HTTP with the cookies the
 * screen stored. follow hands a link to the WebView's client and returns the Intent that started.
 * back sends a full key press. All checks read screen state through Robolectric shadows, and
 * nothing is rendered.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;

import com.zenretec.kscalendar.KaoshiPlace;
import com.zenretec.kscalendar.NowLocation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class WebTest {

    /**
     * The route test expects this page's HTML to hold kwt:planmap links, and it checks them in
     * document order.
     */
    static final String SITES = "https://kuang.scpta.gov.cn/pages/sites.html";

    @Test
    public void linkTreeOpensFoldersThenAPageWithTheSession() throws Exception {
        // The cast fails with ClassCastException unless the first screen this item opens is a
        // WebIndex.
        WebIndex index = (WebIndex) open("zhangsan", "123456", "wzhandh");
        ListView lv = index.findViewById(R.id.appchilds);
        // The adapter may not be set yet when the screen first shows, so the test waits for it
        // before counting entries.
        until(() -> lv.getAdapter() != null);
        assertEquals(3, lv.getAdapter().getCount());
        tap(lv, 0);
        // The first entry must open another WebIndex. The first entry of that one must open the
        // page screen.
        WebIndex folder = next(index);
        ListView lv2 = folder.findViewById(R.id.appchilds);
        assertEquals(2, lv2.getAdapter().getCount());
        tap(lv2, 0);
        WebPages page = next(folder);
        // The page is requested with the WebView's cookies, so this assertion passes only if the
        // session was handed on to them.
        assertTrue(shown(page, "https://kuang.scpta.gov.cn/pages/rules.html").contains("当前用户：张三"));
    }

    /** The page the screen's WebView loads, fetched with the cookies the screen gave the WebView. */
    static String shown(WebPages page, String url) throws Exception {
        // Proves first that the screen loaded exactly this URL, so the fetch below reads what the
        // WebView was given.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webkitWebView1)).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sending CookieManager's cookies for this URL makes the fetch match the WebView's own
        // request.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(200, c.getResponseCode());
        // The body is decoded as UTF-8 so the Chinese text in the assertions can match.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aMenuLeafWithoutAScreenOfItsOwnOpensItsPage() throws Exception {
        ChildAppList office = (ChildAppList) open("zhangsan", "123456", "bangong");
        ListView lv = office.findViewById(R.id.list);
        // Row index 3 must lead to a WebPages that loaded the app URL with app id 99.
        tap(lv, 3);
        assertTrue(shown(next(office), "https://kuang.exam-portal.example/app?appid=99").contains("办公系统"));
    }

    /**
     * Offers the link as a navigation from the page and asserts that the client takes it over. It
     * returns the next started Intent, which Robolectric gives as null when none was started.
     */
    static Intent follow(WebPages page, String link) {
        WebView wv = page.findViewById(R.id.webkitWebView1);
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void kwtLinksReachTheirScreensAndBackWalksTheHistory() {
        // The screen reads its title from the appname extra and what to load from the url extra.
        WebPages page = start(WebPages.class, new Intent().putExtra("appname", "考点").putExtra("url", SITES));
        // The fields are split on &. The first arrives as Name and the second, parsed as a double,
        // as lat on a NowLocation start.
        Intent it = follow(page, "kwt:singlekd?成都七中&30.6587&104.0583&成都市青羊区林荫街1号");
        assertEquals(NowLocation.class.getName(), it.getComponent().getClassName());
        assertEquals(30.6587, it.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("成都七中", it.getStringExtra("Name"));
        it = follow(page, "kwt:groupkd?5101");
        assertEquals(KaoshiPlace.class.getName(), it.getComponent().getClassName());
        assertEquals("5101", it.getStringExtra("areaid"));
        // The 14-digit first field becomes gpsnum, the fourth field's 0 becomes isdanwei 0, and
        // the last field becomes planid.
        it = follow(page, "kwt:planmap?12345678901234&押运一号线&省考试院&0&成都七中&1");
        assertEquals(Route.class.getName(), it.getComponent().getClassName());
        assertEquals(0, it.getIntExtra("isdanwei", -1));
        assertEquals("12345678901234", it.getStringExtra("gpsnum"));
        assertEquals("1", it.getStringExtra("planid"));
        // planmap1 has one more field. Its fifth field becomes carId, and isdanwei is 1 even
        // though the fourth field is 0.
        it = follow(page, "kwt:planmap1?12345678901234&川A12345&省考试院&0&7&成都七中&1");
        assertEquals(1, it.getIntExtra("isdanwei", -1));
        assertEquals("7", it.getStringExtra("carId"));
        WebView wv = page.findViewById(R.id.webkitWebView1);
        // A device number that isn't 14 digits is refused: the client returns false and a toast
        // states the rule.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "kwt:planmap?123&a&b&0&c&1"));
        assertEquals("仅支持14位设备号！", toast());

        // The upload link opens a dialog whose first item starts the file picker flagged
        // webupload=1.
        follow(page, "kwt:upload");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        it = shadowOf(page).getNextStartedActivity();
        assertEquals(frm_openfile.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("webupload", 0));
        // Handing back a picked file path makes the page load a javascript:upload call with the
        // file name. The test waits because the load may not have happened by the time
        // receiveResult returns.
        shadowOf(page).receiveResult(it, 0, new Intent().putExtra("filepath", "/sdcard/KWT/plan.doc"));
        until(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:upload('plan"));

        String notice = "https://kuang.scpta.gov.cn/pages/notice.html";
        // History entries are pushed by hand so the back key has an earlier page to return to.
        shadowOf(wv).pushEntryToHistory(SITES);
        // An ordinary https link is also taken over by the client, which loads it in the same
        // WebView.
        follow(page, notice);
        assertEquals(notice, shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).pushEntryToHistory(notice);
        // With history left, back must call goBack once and keep the screen open. Once history is
        // used up, the next back finishes it.
        back(page);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());
    }

    /** The page's plan and vehicle links open the route map with their text, address and track. */
    @Test
    public void sitesPageRouteLinksShowTheTrack() throws Exception {
        // The sites page is fetched with the session cookies, so the user logs in before the
        // screen opens.
        login("zhangsan", "123456");
        WebPages page = start(WebPages.class, new Intent().putExtra("appname", "考点").putExtra("url", SITES));
        // The pattern matches both planmap and planmap1 hrefs. The loop needs at least two of
        // them, taken in document order.
        Matcher m = Pattern.compile("href=\"(kwt:planmap[^\"]*)\"").matcher(shown(page, SITES));
        for (String head : new String[] {"计划名称：试卷押运一号线", "单位名称：四川省人事考试中心"}) {
            assertTrue(m.find());
            // Robolectric records a started Intent without opening it, so the test launches the
            // Route screen itself with that Intent.
            Route route = start(Route.class, follow(page, m.group(1)));
            TextView info = route.findViewById(R.id.jihuaxinxi);
            // Both the info text and the track arrive later. The test waits until the address line
            // shows and overlay 0 is the track layer.
            until(() -> info.getText().toString().contains("地理位置：四川省成都市")
                    && ((MapView) route.findViewById(R.id.mapview1)).getOverlays().get(0) instanceof GraphicsOverlay);
            assertTrue(info.getText().toString().startsWith(head));
            // The route screen is closed before the next link so that each pass starts from a new
            // screen.
            back(route);
        }
    }

    @Test
    public void scannedPagesAskThePageBeforeGoingBack() {
        WebPages_Scan page = start(WebPages_Scan.class, new Intent().putExtra("url", SITES));
        WebView wv = page.findViewById(R.id.webkitWebView1);
        page.findViewById(R.id.back).performClick();
        // The back button asks the page through evaluateJavascript, and the test answers the
        // callback itself. The answer "true" makes the screen run the page's ActionBack instead of
        // leaving.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("javascript:ActionBack()", shadowOf(wv).getLastLoadedUrl());
        page.findViewById(R.id.back).performClick();
        // The answer "null" means the page has nothing to go back to, so the screen finishes.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(page.isFinishing());
    }

    /**
     * Dispatches a full press and release. The key then reaches screens that act on key-down as
     * well as those that, like the default Activity, act on key-up.
     */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
