/*
 * Tests NewsList and NewsFlipper against the stub server that StubRunner provides. Each test
 * either reaches the list the way a user does, through FromStart.open with the menu tag "ggonggl",
 * or starts it directly by Intent. It then polls with until, because the news is loaded off the
 * main thread, and checks row counts, loading more, the detail flipper and its zoom,
 * pull-to-refresh, the admin list and search, and the message shown when there is no session. rows
 * and body read the list and the flipper the same way in every test.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import com.zenretec.list.custom.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class NewsTest {

    /** The rows of the news list without its header and footer. */
    static int rows(XListView lv) {
        // The adapter's count includes the header and the footer, so an adapter holding 22 items
        // gives 20 news rows. Before the first load the adapter is null and this returns 0, which
        // lets until keep polling instead of throwing.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - 2;
    }

    static String body(NewsFlipper f) {
        ViewFlipper v = f.findViewById(R.id.flipper);
        return ((TextView) v.getCurrentView().findViewById(R.id.newscontent)).getText().toString();
    }

    @Test
    public void areaNewsByTwentyOpenPageAndZoom() {
        NewsList list = (NewsList) open("zhangsan", "123456", "ggonggl");
        XListView lv = list.findViewById(R.id.list);
        until(() -> rows(lv) == 20);
        // Position 21 is the footer: the header is 0 and the twenty rows are 1 to 20. Clicking its
        // view loads the next page, which brings the list to 23 rows.
        lv.getAdapter().getView(21, null, lv).performClick();
        until(() -> rows(lv) == 23);
        // The tap counts header rows, so position 21 is now a news row rather than the footer.
        // next builds the NewsFlipper that the tap started.
        tap(lv, 21);
        NewsFlipper f = next(list);
        until(() -> body(f).contains("监考人员培训通知"));
        // Next moves one item on; the two Last presses below then move two back. That is one item
        // before the one opened, and a third body is checked there.
        f.findViewById(R.id.nextbt).performClick();
        until(() -> body(f).contains("考点安全检查安排"));
        f.findViewById(R.id.lastbt).performClick();
        f.findViewById(R.id.lastbt).performClick();
        until(() -> body(f).contains("试卷保密管理要求"));
        ZoomControls z = f.findViewById(R.id.zoomcontrols);
        ((View) z.getChildAt(1)).performClick();
        TextView t = ((ViewFlipper) f.findViewById(R.id.flipper)).getCurrentView().findViewById(R.id.newscontent);
        // Dividing the pixel size by scaledDensity turns it back into sp, so the check holds at
        // any screen density.
        assertEquals(16f, t.getTextSize() / f.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    @Test
    public void pullRefreshAdminNewsAndSearchKeepTheirOwnLists() {
        NewsList list = (NewsList) open("lisi", "654321", "ggonggl");
        XListView lv = list.findViewById(R.id.list);
        until(() -> rows(lv) == 3);
        Object before = lv.getAdapter();
        // A touch-down at y=0, a move to y=400 and a release at y=400, all at x=100, make a
        // 400-pixel downward drag from the top, which is the pull-to-refresh gesture.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        // A new adapter object shows that the refresh replaced the list. The row count stays at 3
        // because the data is the same.
        until(() -> lv.getAdapter() != before && rows(lv) == 3);
        list.findViewById(R.id.adminnews).performClick();
        until(() -> rows(lv) == 4);
        ((TextView) list.findViewById(R.id.searchwordsfield)).setText("客户端");
        list.findViewById(R.id.searchbarbt).performClick();
        // Search filters without a background load, so the single match is checked at once without
        // until.
        assertEquals(1, rows(lv));
        list.findViewById(R.id.searchbarcleartext).performClick();
        list.findViewById(R.id.adminnews).performClick();
        // After the search text is cleared, a second press on the admin button brings back the 3
        // rows of the first list, not the 4 admin rows or the 1 search result.
        assertEquals(3, rows(lv));
    }

    @Test
    public void thePlainListShowsTheAreasNews() {
        NewsList list = (NewsList) open("zhangsan", "123456", "ggonggl");
        // Passing true makes NewsList put a plain ListView in place of its first child in
        // mylayout. The until below waits for that swap and for its adapter.
        list.asyncGetNewsList(true);
        ViewGroup box = list.findViewById(R.id.mylayout);
        until(() -> box.getChildAt(0).getClass() == ListView.class && ((ListView) box.getChildAt(0)).getAdapter() != null);
        assertEquals(21, ((ListView) box.getChildAt(0)).getAdapter().getCount()); // 20 and "more"
    }

    @Test
    public void anUnreadableDateGivesNoAgeAndNoSessionGivesTheServersMessage() {
        // conuntTime returns an empty age for a date it cannot parse.
        assertEquals("", NewsList.conuntTime("昨天"));
        // An empty cookie list means there is no session, so the screen's request gets the
        // server's not-logged-in reply. The screen is started directly because the menu path would
        // log in.
        KWTApp.cookies = new java.util.ArrayList<>();
        NewsList list = start(NewsList.class, new Intent());
        until(() -> "未登录或登录已过期".equals(toast()));
        assertTrue(rows((XListView) list.findViewById(R.id.list)) == 0);
    }
}
