/*
 * Tests the user picker that file forwarding opens. The list loads three users, a search with no
 * match empties it, and clearing the search restores it. The users selected on the picker are
 * handed back to the forwarding screen, which reports success. A second test checks that a list
 * paged two users at a time starts again from its first page after pause and resume. XListView
 * wraps its adapter in a HeaderViewListAdapter, so the helpers unwrap it to count and read rows.
 */
package com.zenretec.communication;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zenretec.list.custom.XListView;

import java.util.HashMap;

import kszj.kwt.R;
import kszj.kwt.UpLoad2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubRunner;
import stubserver.StubServers;

/** FriendSearchAndSend as UpLoad2's 转发 opens it: the users a file goes to. */
@RunWith(StubRunner.class)
public class FriendSearchAndSendTest {
    static int rows(ListView lv) {
        // The result is -1 while there is no adapter, which is how the test tells an emptied list
        // from one still loading.
        android.widget.ListAdapter a = lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        return a == null ? -1 : a.getCount();
    }

    static Object item(ListView lv, int n, String key) {
        return ((HashMap<?, ?>) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getItem(n)).get(key);
    }

    @Test
    public void theChosenUsersGetTheFile() {
        login("zhangsan", "123456");
        UpLoad2 a = start(UpLoad2.class, new Intent());
        XListView files = a.findViewById(R.id.list);
        until(() -> rows(files) > 0);
        int f = 0;
        while (!"考务通知20.txt".equals(item(files, f, "filename"))) {
            f++;
        }
        // The header count is added to the adapter index to get the list position the click needs.
        files.performItemClick(null, f + files.getHeaderViewsCount(), f);
        sheet("转发");
        Intent pick = shadowOf(a).getNextStartedActivity();
        FriendSearchAndSend s = Robolectric.buildActivity(FriendSearchAndSend.class, pick).setup().get();
        XListView users = s.findViewById(R.id.list);
        until(() -> rows(users) == 3);
        ((EditText) s.findViewById(R.id.searchwordsfield)).setText("赵");
        s.findViewById(R.id.searchbarbt).performClick();
        until(() -> "没有相关数据".equals(toast()));
        assertEquals(-1, rows(users));
        s.findViewById(R.id.searchbarcleartext).performClick();
        until(() -> rows(users) == 3);
        assertEquals("张三 李四", item(users, 0, "friendname") + " " + item(users, 1, "friendname"));
        // Positions 1 and 2 are adapter items 0 and 1 after the one header, and each tap marks its
        // row "1".
        tap(users, 1);
        tap(users, 2);
        assertEquals("1 1", item(users, 0, "isselected") + " " + item(users, 1, "isselected"));
        s.findViewById(R.id.back).performClick();
        until(s::isFinishing);
        assertEquals("1002", shadowOf(s).getResultIntent().getStringExtra("friendsid"));
        // Robolectric does not deliver results between hand-built activities, so the picker's
        // result is passed back explicitly.
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        until(() -> "转发成功".equals(toast()));
    }

    @Test
    public void aResumedListStartsAgainFromItsFirstPage() throws Exception {
        login("zhangsan", "123456");
        // The one-slot array lets the lambda call the handler it replaces, because route returns
        // the previous handler. The finally block puts that handler back for other tests.
        StubServers.Handler[] real = new StubServers.Handler[1];
        real[0] = StubServers.route("/kwglapi/Interface/QueryUser", r -> {
            r.params.put("pagesize", "2"); // two of the three users a page
            return real[0].handle(r);
        });
        try {
            ActivityController<FriendSearchAndSend> s = Robolectric.buildActivity(FriendSearchAndSend.class, new Intent()).setup();
            XListView users = s.get().findViewById(R.id.list);
            until(() -> rows(users) == 2);
            // Loading more adds the third user. After pause and resume the list shows only the
            // first two again.
            s.get().onLoadMore();
            until(() -> rows(users) == 3);
            s.pause().resume();
            until(() -> rows(users) == 2);
            until(() -> threads(FriendSearchAndSend.class, true) == 0);
        } finally {
            StubServers.route("/kwglapi/Interface/QueryUser", real[0]);
        }
    }
}
