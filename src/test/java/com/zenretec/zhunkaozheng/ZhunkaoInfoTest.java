/*
 * Tests the exam-ticket screen. A scanned code passes through Scanner; a valid one is shown one
 * field per line in TextView01 and stored in the local DataBase. The history screen lists,
 * searches and reopens the stored tickets, and kept counts them through its own DataBase
 * connection.
 */
package com.zenretec.zhunkaozheng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.Zxing.Demo.Scanner;

import kszj.kwt.FromStart;
import kszj.kwt.R;
import kszj.tools.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class ZhunkaoInfoTest {

    /**
     * Image URL that starts each ticket payload; after it come "@@" and the "|"-separated fields
     * the screen shows.
     */
    private static final String PHOTO = "http://pics.example:8080/io/zkz/1/capture.jpg";

    private static String text(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.TextView01)).getText().toString();
    }

    /**
     * The scan button is clicked first so the screen starts its scan; Scanner.scan then delivers
     * text as that scan's result.
     */
    private static void scan(ZhunkaoInfo z, String text) throws Exception {
        z.findViewById(R.id.qrcodecscan).performClick();
        Scanner.scan(z, text);
    }

    private static int kept(ZhunkaoInfo z) {
        DataBase db = new DataBase(z);
        db.open();
        java.util.List<?> all = db.queryAllZKZ();
        // A null result from queryAllZKZ is counted as zero tickets.
        int n = all == null ? 0 : all.size();
        db.close();
        return n;
    }

    /** 准考证信息: scanned tickets are shown and kept; the history searches and shows them (its search row opens none). */
    @Test
    public void ticketsAreKeptAndFound() throws Exception {
        ZhunkaoInfo z = Scanner.open("zkzxinxi");
        // Each field ends with its own newline when shown, the last one included.
        scan(z, Scanner.des(PHOTO + "@@姓名：张三|准考证号：1101010123|考点：格致中学"));
        assertEquals("姓名：张三\n准考证号：1101010123\n考点：格致中学\n", text(z));
        scan(z, Scanner.des(PHOTO + "@@姓名：李四|准考证号：1101010456|考点：格致中学"));
        assertEquals(2, kept(z));

        z.findViewById(R.id.history).performClick();
        ZhunKZHistory history = FromStart.next(z);
        ListView lv = history.findViewById(R.id.list);
        // Two tickets give three rows because the list also holds its search row.
        assertEquals(3, lv.getAdapter().getCount());
        EditText search = lv.findViewById(R.id.searchedittext);
        search.setText("张三");
        shadowOf(history).setCurrentFocus(search);
        // Focus is put on the search field before the IME search action fires; filtering by the
        // name leaves the search row and one match.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, lv.getAdapter().getCount());
        // Row 0 is the search row and opens nothing, so the tap on row 1 is what starts
        // ZhunKZInfo.
        FromStart.tap(lv, 0);
        FromStart.tap(lv, 1);
        ZhunKZInfo info = FromStart.next(history);
        assertEquals("姓名：张三\n准考证号：1101010123\n考点：格致中学\n", text(info));
    }

    /** A code that is not a ticket is refused and nothing is kept. */
    @Test
    public void otherCodeIsRefused() throws Exception {
        ZhunkaoInfo z = FromStart.start(ZhunkaoInfo.class, new android.content.Intent());
        // A plain, unencoded link is not a ticket: the screen refuses it and stores nothing.
        scan(z, "http://news.example/item?id=3");
        assertEquals("非准考证二维码，请重新扫描！", text(z));
        assertEquals(0, kept(z));
    }
}
