/*
 * Tests the scan entry of the menu, where a scanned QR code is turned into a page to open or into
 * nothing. Each scan goes through Scanner, which feeds the code to a real CaptureActivity and
 * returns its result to the menu.
 */
package com.zenretec.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import kszj.kwt.AppList;
import kszj.kwt.FromStart;
import kszj.kwt.R;
import kszj.kwt.WebPages_Scan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class CaptureActivityTest {

    private static Intent scanFromMenu(AppList menu, String text) throws Exception {
        // Drains the starts the login left queued, so the next started activity read afterwards is
        // the one the scan caused.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // what the login started
        }
        menu.findViewById(R.id.scan).performClick();
        Scanner.scan(menu, text);
        // null when the scanned text opened no screen.
        return shadowOf(menu).getNextStartedActivity();
    }

    /** 扫一扫: an equipment link of the login host opens with the user's id, name and phone. */
    @Test
    public void scanOpensEquipmentLink() throws Exception {
        AppList menu = Scanner.login();
        Intent page = scanFromMenu(menu, "https://kuang.scpta.gov.cn/ScanCodeForMobil.html?EquipID=17");
        assertEquals(WebPages_Scan.class.getName(), page.getComponent().getClassName());
        // The equipment link gets the user's id, the percent-encoded UTF-8 name and the phone
        // appended as query parameters.
        assertEquals("https://kuang.scpta.gov.cn/ScanCodeForMobil.html?EquipID=17&CustomerID=1001"
                + "&CustomerName=%E5%BC%A0%E4%B8%89&Phone=13800000001", page.getStringExtra("url"));
    }

    /** Other links get the session; a code that is no link opens nothing; back cancels. */
    @Test
    public void otherCodes() throws Exception {
        AppList menu = Scanner.login();
        String url = scanFromMenu(menu, "http://news.example/item?id=3").getStringExtra("url");
        // Any other link gets token and uid parameters whose values vary, so only their shape is
        // checked.
        assertTrue(url, url.matches("http://news.example/item\\?id=3&token=\\w+&uid=\\w+"));
        // Text that is not a link starts no activity.
        assertNull(scanFromMenu(menu, "ZKZ-0001"));

        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Back on the scanner finishes it with RESULT_CANCELED.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }
}
