/*
 * Tests the paper handover totals and the tracker list, both opened through the scanner's menu,
 * and a handover screen started without a login. The handover test chains two screens started for
 * a result. next() records each request; answer() then returns the picker's result to the
 * selection, and the selection's result to the totals. Answering innermost first delivers the
 * conditions to QingDian in the order the system would.
 */
package com.zenretec.kaowu.shijuanmanage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.Zxing.Demo.Scanner;

import kszj.kwt.FromStart;
import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class HandoverAndTrackerTest {

    /** The list a screen builds into its mylayout, once it has one. */
    private static ListView list(Activity a) {
        ViewGroup g = a.findViewById(R.id.mylayout);
        // The list is added to mylayout only after data arrives, so this waits for a first child
        // with an adapter. It assumes that child is a ListView.
        FromStart.until(() -> g.getChildCount() > 0 && ((ListView) g.getChildAt(0)).getAdapter() != null);
        return (ListView) g.getChildAt(0);
    }

    private static String row(ListView lv, int n, int id) {
        FromStart.tap(lv, n);
        // getChildAt counts laid-out children, so n must be a row on screen. The tap runs the
        // row's click handling, so reading a row also selects it.
        return ((TextView) lv.getChildAt(n).findViewById(id)).getText().toString();
    }

    /** Opens what the activity started for a result; returns it with the request. */
    private static <T extends Activity> T next(Activity from, ShadowActivity.IntentForResult[] req) {
        // peek leaves the request queued, so FromStart.next can still take it to open the
        // activity. req is a one-slot out parameter.
        req[0] = shadowOf(from).peekNextStartedActivityForResult();
        return FromStart.next(from);
    }

    private static void answer(Activity to, ShadowActivity.IntentForResult req, Activity from) {
        // Delivers the child's result code and Intent to the parent under the Intent of the
        // original request.
        shadowOf(to).receiveResult(req.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** 试卷清点记录: the totals, then only those of the subject picked in the conditions. */
    @Test
    public void handoverTotalsForConditions() {
        QingDian q = Scanner.open("shijuanqingdian05");
        // Unfiltered, the totals have three rows.
        assertEquals(3, list(q).getAdapter().getCount());
        ShadowActivity.IntentForResult[] toSel = new ShadowActivity.IntentForResult[1];
        ShadowActivity.IntentForResult[] toPick = new ShadowActivity.IntentForResult[1];
        q.findViewById(R.id.chosecondition).performClick();
        QingDianSelection sel = next(q, toSel);
        // Row 1 of the selection opens the subject picker, whose row 2 is then chosen.
        FromStart.tap(list(sel), 1);
        QingdianConditionTypes pick = next(sel, toPick);
        assertEquals("申论", row(list(pick), 2, R.id.childname));
        FromStart.tap(list(pick), 2);
        // The picker is answered first, so its choice reaches the selection before the save builds
        // the result for QingDian.
        answer(sel, toPick[0], pick);
        sel.findViewById(R.id.savecity).performClick();
        answer(q, toSel[0], sel);
        // Only the chosen subject's totals remain, one row.
        FromStart.until(() -> list(q).getAdapter().getCount() == 1);
        assertEquals("小计:12   交接数:9   状态:未完成", row(list(q), 0, R.id.childname));
    }

    /** 跟踪器测试: the trackers of the transport tasks; one shown on the map with its address. */
    @Test
    public void trackerOnTheMap() {
        GPSDevTestList l = Scanner.open("gpstest");
        ListView lv = list(l);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("设备id：T3001", row(lv, 0, R.id.gpsdevid));
        FromStart.tap(lv, 0);
        CarLocation map = FromStart.next(l);
        TextView place = map.findViewById(R.id.place);
        FromStart.until(() -> place.getText().toString().startsWith("四川省成都市"));
    }

    /** Without a session the server refuses the totals. */
    @Test
    public void refusedWithoutSession() {
        // An empty Intent with no session: the server's refusal arrives only as a toast.
        FromStart.start(QingDian.class, new Intent());
        FromStart.until(() -> "未登录或登录已过期".equals(FromStart.toast()));
    }
}
