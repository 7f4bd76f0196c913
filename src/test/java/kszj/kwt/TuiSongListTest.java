/*
 * Tests the push list (TuiSongList) and a single push with its reply box (TuiSongMes) against the
 * stub push server. open logs in, clicks the settings row and builds the list from the intent that
 * click recorded. rows and push read the ListView adapter and the activity's backing lists through
 * reflection. tap clicks a row and builds the TuiSongMes it starts. Expected counts come from
 * PushServer.PUSHES, so the assertions follow the stub data rather than fixed totals.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static kszj.kwt.FilesKit.untilToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubserver.PushServer;
import stubserver.StubRunner;

/** The push list (TuiSongList) and one push with its reply (TuiSongMes). */
@RunWith(StubRunner.class)
public class TuiSongListTest {
    /** Opens the list from the settings tab's row and waits for the received pushes. */
    static TuiSongList open(String user, String pwd) throws Exception {
        FilesKit.login(user, pwd);
        KWTSettings settings = Robolectric.buildActivity(KWTSettings.class).setup().get();
        settings.findViewById(R.id.tuisongmsg).performClick();
        // Under Robolectric the click only records the started intent, so the list is built from
        // that intent and gets the same extras the settings screen passes.
        TuiSongList a = Robolectric.buildActivity(TuiSongList.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // rows is -1 until the ListView exists, so a value above zero means the first page has
        // loaded asynchronously.
        until(() -> rows(a) > 0);
        return a;
    }

    static ListView list(TuiSongList a) {
        ViewGroup g = a.findViewById(R.id.mylayout);
        // The ListView is the first child of mylayout once it is added; before that this returns
        // null.
        return g.getChildCount() > 0 ? (ListView) g.getChildAt(0) : null;
    }

    /** The push rows shown (the "more" footer left out). */
    static int rows(TuiSongList a) {
        ListView lv = list(a);
        // The "more" footer counts as an adapter item, so an adapter of 21 items with one footer
        // gives 20 rows.
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** The push shown in row i. */
    static HashMap<?, ?> push(TuiSongList a, int i) {
        // issend picks the backing list: source2 while the sent list is shown, source otherwise.
        // The row index equals the list index because the list has no header rows.
        return ((java.util.List<HashMap<?, ?>>) ReflectionHelpers.getField(a,
                ReflectionHelpers.<Boolean>getField(a, "issend") ? "source2" : "source")).get(i);
    }

    /** Opens the push whose message starts with this text, as a tap on its row does. */
    static TuiSongMes tap(TuiSongList a, String start) {
        for (int i = 0; i < rows(a); i++) {
            if (push(a, i).get("Message").toString().startsWith(start)) {
                // Position and id are both i, which is valid only because there are no header
                // views.
                list(a).performItemClick(null, i, i);
                Intent it = shadowOf(a).getNextStartedActivity();
                return Robolectric.buildActivity(TuiSongMes.class, it).setup().get();
            }
        }
        // Only rows loaded so far are searched, so a push on a later page is reported as missing.
        throw new AssertionError("no push " + start);
    }

    static int pushes(String user, boolean sent) throws Exception {
        int n = 0;
        for (JSONObject p : FilesKit.json(PushServer.PUSHES)) {
            // A push counts as received when its "to" field is the user and as sent when its
            // "from" field is; with every page loaded, the row count should equal this number.
            n += p.getString(sent ? "from" : "to").equals(user) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void listsReceivedAndSentPushesTwentyAPage() throws Exception {
        TuiSongList a = open("zhangsan", "123456");
        assertEquals(20, rows(a));
        Object newest = push(a, 0).get("Message");
        ((View) ReflectionHelpers.getField(a, "foot")).performClick();
        int received = pushes("zhangsan", false);
        until(() -> rows(a) == received);
        a.findViewById(R.id.refreshbt).performClick();
        // Refresh reloads only the first page. The test waits for the count to change and then
        // checks that the newest push is still first.
        until(() -> rows(a) != received);
        assertEquals(20, rows(a));
        assertEquals(newest, push(a, 0).get("Message"));

        // sendmsg switches to the sent list, which also flips issend, so push now reads source2.
        a.findViewById(R.id.sendmsg).performClick();
        int sent = pushes("zhangsan", true);
        until(() -> rows(a) == sent);
        TuiSongMes m = tap(a, "考场巡查结果已收到");
        assertEquals("考场巡查结果已收到。", ((TextView) m.findViewById(R.id.tsmes)).getText().toString());
    }

    @Test
    public void replyReachesTheSendersList() throws Exception {
        TuiSongMes m = tap(open("lisi", "654321"), "请于今日下班前提交监考安排");
        assertEquals(View.VISIBLE, m.findViewById(R.id.repeatlinear).getVisibility());
        ((EditText) m.findViewById(R.id.remes)).setText("监考安排已提交");
        m.findViewById(R.id.submit).performClick();
        untilToast("提交成功！");

        TuiSongList z = open("zhangsan", "123456");
        // The reply appears as the newest push in the original sender's list, so it is in row 0.
        assertEquals("回复：监考安排已提交0", push(z, 0).get("Message"));
    }

    @Test
    public void refusesEmptyRepliesAndHidesTheBoxOnClosedPushes() throws Exception {
        TuiSongList a = open("zhangsan", "123456");
        TuiSongMes closed = tap(a, "考务提醒23");
        assertEquals(View.GONE, closed.findViewById(R.id.repeatlinear).getVisibility());
        TuiSongMes open = tap(a, "明日考试的试卷已送达");
        int before = pushes("wangwu", false);
        open.findViewById(R.id.submit).performClick();
        untilToast("请输入回复内容！");
        // An empty reply sends nothing, so the other user's received count is unchanged.
        assertEquals(before, pushes("wangwu", false));
    }
}
