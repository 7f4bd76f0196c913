/*
 * Seeds the local DataBase with chat rows, then opens ChatHistory for one friend. The test checks
 * paging, filtering by friend and by day, and the empty result of a search.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import kszj.tools.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** ChatHistory as NewChat's 聊天记录 opens it: one friend's messages of one day, 11 a page. */
@RunWith(StubRunner.class)
public class ChatHistoryTest {
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOneFriendsMessagesOfTheChosenDayElevenAPage() {
        // The day column is matched in yyyy/MM/dd form, and the screen's default day is today, so
        // seeded rows use today's date.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        DataBase db = new DataBase(RuntimeEnvironment.getApplication());
        db.open();
        // Twelve messages from friend 1002 split into pages of 11 and 1; the last column
        // alternates between 0 and 1.
        for (int i = 0; i < 12; i++) {
            db.insert("1001", "1002", "李四", "消息" + i, "2026-12-15 08:00:" + (10 + i), today, i % 2 + "");
        }
        // A message from another friend today and one from this friend on another day; neither may
        // appear on the default pages.
        db.insert("1001", "1003", "王五", "别人的", "2026-12-15 08:00:00", today, "1");
        db.insert("1001", "1002", "李四", "昨天的", "2001-01-02 08:00:00", "2001/01/02", "1");
        db.close();
        // friendid is passed as an int extra.
        ChatHistory h = start(ChatHistory.class, new Intent().putExtra("friendid", 1002).putExtra("friendname", "李四"));
        ListView lv = h.findViewById(R.id.lv_chat);
        assertEquals("与李四的聊天记录", text(h, R.id.title));
        assertEquals(11, lv.getCount());
        assertEquals("1/2", text(h, R.id.nowpage));
        h.findViewById(R.id.nextpage).performClick();
        assertEquals(1, lv.getCount());
        assertEquals("2/2", text(h, R.id.nowpage));

        ((TextView) h.findViewById(R.id.datetime)).setText("2001/01/02");
        h.findViewById(R.id.search).performClick();
        assertEquals(1, lv.getCount());
        ((TextView) h.findViewById(R.id.datetime)).setText("2001/01/01");
        h.findViewById(R.id.search).performClick();
        assertEquals("0/0", text(h, R.id.nowpage));
        assertEquals(null, lv.getAdapter());
    }
}
