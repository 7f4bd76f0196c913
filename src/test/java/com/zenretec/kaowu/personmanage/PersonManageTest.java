/*
 * Drives the 人员管理 screens under Robolectric against stub servers: the staff and vehicle lists, one
 * person's live map, and the track replay with its time-span settings. Activities are built from
 * the intents that earlier screens started, and RePlaySettings results are handed back to the
 * replay by hand. Two tests temporarily replace a stub route with a handler that blocks on a
 * latch. This creates replies that arrive late, after a tab change or after a pause. Every
 * replaced route is restored in a finally block, so later tests see the normal stub answers.
 */
package com.zenretec.kaowu.personmanage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.Zxing.Demo.Scanner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.FromStart;
import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubRunner;
import stubserver.StubServers;

@RunWith(StubRunner.class)
public class PersonManageTest {

    /**
     * Reads the text of the TextView with this id as a String; the cast fails if the view is not a
     * TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sets row n of RePlaySettings to the time this many minutes ago. */
    private static void pick(RePlaySettings s, int n, int minutesAgo) {
        ViewGroup g = s.findViewById(R.id.mylayout);
        FromStart.tap((ListView) g.getChildAt(0), n);
        Calendar t = Calendar.getInstance();
        t.add(Calendar.MINUTE, -minutesAgo);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date dialog's confirmation, so the time dialog exists
        // before getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog h = (TimePickerDialog) ShadowDialog.getLatestDialog();
        h.updateTime(t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
        h.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 人员管理: the staff of the area, one person's last fix with its address, then the track replayed. */
    @Test
    public void staffLocationAndReplay() {
        PersonManage pm = Scanner.open("rygl");
        ListView lv = pm.findViewById(R.id.list);
        FromStart.until(() -> lv.getAdapter() != null);
        // The staff tab is expected to show four rows from the stub server.
        assertEquals(4, lv.getAdapter().getCount());
        // The tab is switched only after the screen's counted threads reach zero, so a late staff
        // reply cannot land after the switch.
        FromStart.until(() -> FromStart.threads(PersonManage.class, true) == 0);
        pm.findViewById(R.id.carlist).performClick();
        // The vehicle tab shares the same ListView and is expected to show two rows.
        FromStart.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        pm.findViewById(R.id.personlist).performClick();
        FromStart.tap(lv, 0);
        // Building PersonLocation from the intent PersonManage started carries the tapped person's
        // extras over to the map.
        ActivityController<PersonLocation> loc = Robolectric.buildActivity(PersonLocation.class, shadowOf(pm).getNextStartedActivity()).setup();
        assertEquals("王建国", text(loc.get(), R.id.title));
        // popupMessageText is a private field, so it is read by reflection; its text is the
        // address of the last fix.
        TextView address = ReflectionHelpers.getField(loc.get(), "popupMessageText");
        FromStart.until(() -> address.getText().toString().startsWith("四川省成都市"));
        FromStart.until(() -> FromStart.threads(PersonLocation.class, true) == 0);

        loc.get().findViewById(R.id.replay).performClick();
        ActivityController<PersonLocationrePlay> replay = Robolectric.buildActivity(PersonLocationrePlay.class,
                shadowOf(loc.get()).getNextStartedActivity()).setup();
        // The live map is paused because starting the replay leaves it in the background.
        loc.pause();
        FromStart.sheet("确定");
        // The replay started RePlaySettings for a result; that intent is reused here and again
        // when the result is delivered.
        ShadowActivity.IntentForResult set = shadowOf(replay.get()).getNextStartedActivityForResult();
        RePlaySettings settings = FromStart.start(RePlaySettings.class, set.intent);
        // Row 0 gets a time 50 minutes ago and row 1 a time 2 minutes ago, giving a span of 48
        // minutes that ends just before now.
        pick(settings, 0, 50);
        pick(settings, 1, 2);
        settings.findViewById(R.id.saveinfo).performClick();
        // Robolectric does not route activity results between screens on its own, so the result
        // code and intent that RePlaySettings set are passed to the replay by hand.
        shadowOf(replay.get()).receiveResult(set.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        FromStart.until(() -> text(replay.get(), R.id.currenttime).startsWith("当前时间："));
        android.view.View play = replay.get().findViewById(R.id.playorpause);
        play.performClick();
        play.performClick(); // played again while the paused player still sleeps
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // One second click restarts play while the paused player is still sleeping. After 1.5 s
        // the count must still be one player thread, not two.
        assertEquals(1, FromStart.threads(PersonLocationrePlay.class, false)); // the replay's players
        play.performClick();
    }

    /** Holds the answers on this path until the gate opens; returns the handler to route back. */
    private static StubServers.Handler held(String path, CountDownLatch gate) {
        // A one-slot array lets the lambda refer to the handler that route returns, which is the
        // one previously on this path. The slot is read only when a request arrives, after the
        // assignment. For that reason each request is held until the gate opens and is then
        // answered as before.
        StubServers.Handler[] real = new StubServers.Handler[1];
        real[0] = StubServers.route(path, r -> {
            // This blocks the stub server's request thread, not the test thread, until
            // gate.countDown is called.
            gate.await();
            return real[0].handle(r);
        });
        return real[0];
    }

    /** The staff list that arrives after the vehicle tab was taken is kept for the staff tab. */
    @Test
    public void aListArrivingAfterTheTabChangedStaysWithItsTab() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        StubServers.Handler lists = held("/GpsPhone_GR/GpsPlanAction.aspx", gate);
        try {
            PersonManage pm = Scanner.open("rygl");
            // Cancelling the progress dialog leaves the staff request still pending on the gate.
            ShadowDialog.getLatestDialog().cancel(); // backed out of the staff list's spinner
            pm.findViewById(R.id.carlist).performClick();
            // The gate opens only after the vehicle tab was chosen, so the staff reply arrives
            // while vehicles are shown.
            gate.countDown();
            ListView lv = pm.findViewById(R.id.list);
            FromStart.until(() -> FromStart.threads(PersonManage.class, true) == 0 && lv.getAdapter() != null);
            assertEquals(2, lv.getAdapter().getCount());
            pm.findViewById(R.id.personlist).performClick();
            // Going back to the staff tab shows the four staff rows from the late reply.
            assertEquals(4, lv.getAdapter().getCount());
        } finally {
            StubServers.route("/GpsPhone_GR/GpsPlanAction.aspx", lists);
        }
    }

    /** A live map paused before its first fix arrives polls with one timer once resumed, and with none once left. */
    @Test
    public void aMapPausedBeforeItsFirstFixKeepsOneTimer() throws Exception {
        // The timer count is taken before the map opens, so the checks below compare against this
        // baseline.
        long timers = FromStart.timers();
        CountDownLatch gate = new CountDownLatch(1);
        StubServers.Handler fixes = held("/SysSet/PhoneFun.aspx", gate);
        try {
            HashMap<String, Object> person = new HashMap<>();
            person.put("CustomerID", "P1001");
            ActivityController<PersonLocation> loc = Robolectric.buildActivity(PersonLocation.class, new Intent().putExtra("info", person)).setup();
            // The map is paused while its first fix request is still held, so the answer arrives
            // while paused.
            loc.pause();
            gate.countDown();
            FromStart.until(() -> FromStart.timers() == timers + 1); // the first fix starts the poll
            loc.resume();
            loc.get().findViewById(R.id.back).performClick();
            // Leaving with the back button must bring the count back to the baseline, with no
            // timer left running.
            FromStart.until(() -> FromStart.timers() == timers);
        } finally {
            StubServers.route("/SysSet/PhoneFun.aspx", fixes);
        }
    }

    /** A replay span without fixes is reported, and so is a fix fetch whose answer can't be read, on the replay and on the live map. */
    @Test
    public void spanWithoutFixesOrUnreadableFixes() {
        HashMap<String, Object> person = new HashMap<>();
        person.put("CustomerID", "P1001");
        // Only CustomerID is put in the person map; this is the key the map screens are given
        // here.
        PersonLocationrePlay replay = FromStart.start(PersonLocationrePlay.class, new Intent().putExtra("info", person));
        Bundle span = new Bundle();
        // The two span bounds differ by 3600 and are passed as strings, in the form in which the
        // result Bundle carries them.
        span.putString("planstart", "1000000000");
        span.putString("planend", "1000003600");
        FromStart.sheet("确定");
        Intent set = shadowOf(replay).getNextStartedActivityForResult().intent;
        // The result is delivered with code 1 and the span under "data"; the stub has no fixes in
        // this span.
        shadowOf(replay).receiveResult(set, 1, new Intent().putExtra("data", span));
        FromStart.until(() -> "暂无数据".equals(FromStart.toast()));

        // Fix requests now get plain text that is not a fix list, so reading the answer fails.
        StubServers.Handler fixes = StubServers.route("/SysSet/PhoneFun.aspx", r -> "服务器忙");
        try {
            // The same Bundle is widened to end 7200 after the start and delivered again.
            span.putString("planend", "1000007200");
            shadowOf(replay).receiveResult(set, 1, new Intent().putExtra("data", span));
            FromStart.until(() -> "请求数据异常".equals(FromStart.toast()));
            // Clearing the shown toasts means the next wait must see a fresh toast from the live
            // map, not the replay's earlier one.
            ShadowToast.reset();
            FromStart.start(PersonLocation.class, new Intent().putExtra("info", person));
            FromStart.until(() -> "请求数据异常".equals(FromStart.toast()));
        } finally {
            StubServers.route("/SysSet/PhoneFun.aspx", fixes);
        }
    }
}
