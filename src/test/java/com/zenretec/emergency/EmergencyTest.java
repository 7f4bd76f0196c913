/*
 * Opens the emergency notice list as a user, compares it with the pushes the stub push server
 * recorded for that user, and follows a notice into its detail screen. Whether the reply button
 * shows depends on how the notice text ends. Refreshing the list rebuilds it, and the first notice
 * then shows as read.
 */
package com.zenretec.emergency;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.R;
import kszj.kwt.TuiSongMes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.PushServer;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class EmergencyTest {

    static ListView list(EmergencyList a) {
        ViewGroup g = a.findViewById(R.id.mylayout);
        // The screen builds its list into the mylayout container, so this stays null until it has.
        return g.getChildCount() > 0 ? (ListView) g.getChildAt(0) : null;
    }

    static int rows(EmergencyList a) {
        ListView lv = list(a);
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    /** The pushes the user received, newest first. */
    static List<JSONObject> received(String user) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (Object o : (List<?>) PushServer.PUSHES) {
            JSONObject p = new JSONObject(o.toString());
            if (p.getString("to").equals(user)) {
                // Each match goes to the front, so the result holds PUSHES in reverse order.
                mine.add(0, p);
            }
        }
        return mine;
    }

    @Test
    public void noticesByTwentyOpenOneAndReply() throws Exception {
        List<JSONObject> mine = received("zhangsan");
        EmergencyList a = (EmergencyList) open("zhangsan", "123456", "emergencymessage");
        // The first page is 20 notices plus a load-more row at position 20.
        until(() -> rows(a) == 21);
        ListView lv = list(a);
        lv.getAdapter().getView(20, null, lv).performClick();
        // Tapping the load-more row brings in at most 40 notices plus that row. For example, 33
        // pushes give 34 rows.
        until(() -> rows(a) == Math.min(40, mine.size()) + 1);
        tap(lv, 0);
        EmergencyInfo info = next(a);
        JSONObject p = mine.get(0);
        String text = p.getString("Message");
        TextView content = info.findViewById(R.id.content);
        until(() -> content.getText().toString().endsWith(text));
        View remes = info.findViewById(R.id.remes);
        // The reply button is visible only when the notice text ends in "1".
        assertEquals(text.endsWith("1") ? View.VISIBLE : View.GONE, remes.getVisibility());
        remes.performClick();
        android.content.Intent reply = org.robolectric.Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(TuiSongMes.class.getName(), reply.getComponent().getClassName());
        assertEquals(String.valueOf(p.get("Id")), ((HashMap<?, ?>) reply.getSerializableExtra("info")).get("Id"));
        a.findViewById(R.id.refreshbt).performClick();
        // Refreshing replaces the list view itself, so the wait is for a different ListView
        // instance.
        until(() -> list(a) != lv);
        View row = list(a).getAdapter().getView(0, null, list(a));
        // After the notice has been opened and the list refreshed, its status image has no
        // background.
        assertEquals(null, row.findViewById(R.id.statusimg).getBackground());
    }

    @Test
    public void aNoticeThatTakesNoReplyHidesTheButton() throws Exception {
        EmergencyList a = (EmergencyList) open("zhangsan", "123456", "emergencymessage");
        List<JSONObject> mine = received("zhangsan");
        int row = 0;
        // Skips notices ending in "1", so n is the row of the first notice that takes no reply.
        while (mine.get(row).getString("Message").endsWith("1")) {
            row++;
        }
        int n = row;
        until(() -> rows(a) > n);
        tap(list(a), n);
        EmergencyInfo info = next(a);
        until(() -> ((TextView) info.findViewById(R.id.content)).getText().length() > 0);
        assertEquals(View.GONE, info.findViewById(R.id.remes).getVisibility());
    }
}
