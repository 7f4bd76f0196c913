/*
 * Tests Communicat, which pages the static friend list 11 at a time, and its refresh from the stub
 * server. Both static friend lists are cleared before each test, so a list left by an earlier test
 * does not leak in. One test builds 24 friends locally and checks paging and the row actions. The
 * other test logs in and fetches the friends.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.communication.FriendList;

import kszj.tools.Friend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

/** Communicat (the older friend list, 11 a page) and ChatHistory (one friend's messages of a day, 11 a page). */
@RunWith(StubRunner.class)
public class CommunicatTest {
    @Before
    public void clean() {
        KWTApp.friendlist = null;
        FriendList.friendlist = null;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesElevenFriendsAndActsOnTheFriendOfTheShownPage() {
        String[] fs = new String[24];
        for (int i = 0; i < fs.length; i++) {
            // Each entry has the form id@name@0@0. For example, i = 0 gives 2001@好友101@0@0, and i
            // = 23 gives 2024@好友124@0@0.
            fs[i] = (2001 + i) + "@好友" + (101 + i) + "@0@0";
        }
        KWTApp.friendlist = Friend.getFriends(fs);
        Communicat c = start(Communicat.class, new Intent());
        ListView lv = c.findViewById(R.id.appchilds);
        // 24 friends at 11 a page give pages of 11, 11 and 2, which is why the label reads 1/3.
        assertEquals(11, lv.getCount());
        assertEquals("1/3", text(c, R.id.nowpage));
        c.findViewById(R.id.nextpage).performClick();
        assertEquals("2/3", text(c, R.id.nowpage));
        c.findViewById(R.id.endpage).performClick();
        c.findViewById(R.id.lastpage).performClick();
        assertEquals("2/3", text(c, R.id.nowpage)); // the page before the last, not before the one left
        c.findViewById(R.id.endpage).performClick();
        // The last page holds friends 2023 and 2024, so row 1 is 2024, whose details are checked
        // below.
        assertEquals(2, lv.getCount());
        assertEquals("3/3", text(c, R.id.nowpage));
        tap(lv, 1);
        sheet("个人资料");
        AlertDialog d = (AlertDialog) dialog(0);
        assertEquals("ID：2024\n姓名:好友124\n", shadowOf(d).getMessage().toString());
        d.dismiss();
        tap(lv, 0);
        sheet("定位");
        assertEquals("好友不在线无法定位！", toast());
    }

    @Test
    public void refreshFetchesTheFriendsFromTheServer() {
        login("zhangsan", "123456");
        Communicat c = start(Communicat.class, new Intent());
        ListView lv = c.findViewById(R.id.appchilds);
        // With no friends, the list shows one placeholder row instead of being empty.
        assertEquals("没有好友信息", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.childname)).getText());
        c.findViewById(R.id.flush).performClick();
        // The refresh fills KWTApp.friendlist from the server, and the list then shows two
        // friends.
        until(() -> KWTApp.friendlist != null && lv.getCount() == 2);
        assertEquals("李四", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.childname)).getText());
        c.findViewById(R.id.search).performClick();
        assertTrue(next(c) instanceof SearchFriends);
    }
}
