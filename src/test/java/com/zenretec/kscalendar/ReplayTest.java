/*
 * Tests the track replay screen PlanrePlay and its time-window picker PlanrePlaySetting. The
 * replay is opened from PlanCarMapRoute after a real login through the Login screen. It is
 * observed through the current-time text and the resource id behind the play button's background.
 * The window test picks dates through DatePickerDialog, then reads the result code and the
 * returned bundle.
 */
package com.zenretec.kscalendar;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;

import java.util.Calendar;

import kszj.kwt.Login;
import kszj.kwt.PlanCarMapRoute;
import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubRunner;

/** Track replay (PlanrePlay) and the choice of its time window (PlanrePlaySetting). */
@RunWith(StubRunner.class)
public class ReplayTest {
    static String time(PlanrePlay p) {
        return ((TextView) p.findViewById(R.id.currenttime)).getText().toString();
    }

    static int drawable(View v) {
        // The drawable resource id the background was created from, matched against
        // R.drawable.play and R.drawable.pause.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Waits by checking the clock through until instead of blocking the thread.
        until(() -> System.currentTimeMillis() > end);
    }

    static void login() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        until(() -> login.isFinishing());
    }


    @Test
    public void replayPlaysPausesChangesSpeedAndResets() {
        login();
        PlanCarMapRoute map = start(PlanCarMapRoute.class, new Intent().putExtra("gpsnum", "35800000000001")
                .putExtra("planid", "101").putExtra("planname", "试卷运送").putExtra("source_dest", "四川省人事考试中心-成都市第七中学"));
        map.findViewById(R.id.planreplay).performClick();
        PlanrePlay replay = next(map);
        // The back click on the map screen comes after the replay has already been started from
        // it. The replay is then waited on until it shows a time.
        map.findViewById(R.id.back).performClick();
        until(() -> time(replay).startsWith("当前时间："));
        assertEquals(2, ((MapView) replay.findViewById(R.id.mapview1)).getOverlays().size());
        replay.findViewById(R.id.gofase).performClick();
        // Each speed change is reported in a toast: faster gives 2 and slower returns to 1.
        assertEquals("播放速度=2", toast());
        replay.findViewById(R.id.slowdown).performClick();
        assertEquals("播放速度=1", toast());

        View play = replay.findViewById(R.id.playorpause);
        String first = time(replay);
        until(() -> !time(replay).equals(first));
        play.performClick();
        assertEquals(R.drawable.play, drawable(play));
        // Two waits of 1.2 s with the same time show that pausing stops the clock.
        sleep(1200);
        String paused = time(replay);
        sleep(1200);
        assertEquals(paused, time(replay));
        play.performClick();
        assertEquals(R.drawable.pause, drawable(play));
        until(() -> !time(replay).isEmpty());
        // The first time shown after resuming is the paused one, so play goes on from there
        // instead of restarting.
        assertEquals(paused, time(replay)); // goes on from where it was paused
        until(() -> !time(replay).equals(paused) && !time(replay).isEmpty());

        replay.findViewById(R.id.reset).performClick();
        // Reset empties the time text and puts back the play icon.
        assertEquals("", time(replay));
        assertEquals(R.drawable.play, drawable(play));
        replay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void pick(PlanrePlaySetting s, int button, Calendar day) {
        s.findViewById(button).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects.
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the date set by the dialog reaches the screen before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWindowMustStartBeforeItEndsAndLeavingUnsetGivesNoResult() {
        PlanrePlaySetting s = start(PlanrePlaySetting.class, new Intent().putExtra("ispersonlocation", true));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pick(s, R.id.plandatestart, day);
        day.add(Calendar.DAY_OF_MONTH, -1);
        pick(s, R.id.plandateend, day);
        s.findViewById(R.id.plansure).performClick();
        // Start yesterday and end two days ago is refused, and the screen stays open.
        assertEquals("开始时间在结束时间之后，请重新设置", toast());
        assertFalse(s.isFinishing());

        pick(s, R.id.plandateend, Calendar.getInstance());
        s.findViewById(R.id.plansure).performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, shadowOf(s).getResultCode());
        Bundle b = shadowOf(s).getResultIntent().getBundleExtra("data");
        // Start and end are returned in seconds, so the one day from yesterday to today is 86400.
        assertEquals(24 * 3600, Long.parseLong(b.getString("planend")) - Long.parseLong(b.getString("planstart")));

        PlanrePlaySetting unset = start(PlanrePlaySetting.class, new Intent().putExtra("ispersonlocation", true));
        unset.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(unset.isFinishing());
        // Leaving with back before choosing gives result code 0, the value of RESULT_CANCELED.
        assertEquals(0, shadowOf(unset).getResultCode());
    }
}
