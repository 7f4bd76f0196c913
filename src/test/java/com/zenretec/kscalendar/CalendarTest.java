/*
 * Tests the exam calendar grid and the user's plans through KSCalendar and PersonPlanSettings. The
 * helpers find the month grid and its day cells by numeric view ids and send touch events to a
 * cell's centre. They read the event list below the grid, and compare a cell's background colour
 * with R.color.event_center. Plan edits finish PersonPlanSettings with a toast, after which
 * onResume is called on the calendar by reflection so it reloads its list.
 */
package com.zenretec.kscalendar;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import kszj.kwt.R;
import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubRunner;

/** The exam calendar and the user's own plans (KSCalendar, PersonPlanSettings). */
@RunWith(StubRunner.class)
public class CalendarTest {
    /**
     * The day of the month is taken once, when the class loads; the tests expect today's cell to
     * hold the stubbed exam.
     */
    static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    static GridView month(KSCalendar c) {
        // The grid is child 0 of the view with id 55. It is measured and laid out at 700 x 1400
        // pixels, so its cells get real bounds before they are found or touched.
        GridView g = (GridView) ((ViewGroup) c.findViewById(55)).getChildAt(0);
        g.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 700, 1400);
        return g;
    }

    /** The cell of this day of the shown month. */
    static View cell(KSCalendar c, int day) {
        GridView g = month(c);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (Integer.valueOf(day).equals(g.getChildAt(i).findViewById(50000 + i).getTag())) {
                return g.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + day);
    }

    static void tapDay(KSCalendar c, int day) {
        View v = cell(c, day);
        // The touch lands at the centre of the cell, in the grid's own coordinates.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and then an up event 50 ms later form a tap that the grid turns into an
        // item click on the cell.
        month(c).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month(c).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static ListView list(KSCalendar c) {
        // The day's event list is the view with id 1010.
        return c.findViewById(1010);
    }

    static boolean listed(KSCalendar c, String text) {
        ListView lv = list(c);
        // A missing adapter counts as an empty list, so this returns false.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    static boolean marked(KSCalendar c, int day) {
        // This assumes the cell background is a ColorDrawable; a marked day has the event_center
        // colour.
        return ((ColorDrawable) cell(c, day).getBackground()).getColor() == c.getResources().getColor(R.color.event_center);
    }

    @Test
    public void examMonthMarksExamDaysListsADaysExamsAndTurns() {
        KSCalendar cal = (KSCalendar) open("zhangsan", "123456", "kaowucx");
        until(() -> listed(cal, "2026年下半年公务员笔试"));
        assertTrue(marked(cal, TODAY));
        // Counts up from 1 to the first day number not in kaoshidata. If days 1 and 2 are exam
        // days, free becomes 3.
        int free = 1;
        while (KSCalendar.kaoshidata.contains(free)) {
            free++;
        }
        assertFalse(marked(cal, free));
        tapDay(cal, free);
        // Tapping a day without exams clears the list's adapter and shows the toast checked below.
        until(() -> list(cal).getAdapter() == null);
        assertEquals("该日没有数据", toast());
        tapDay(cal, TODAY);
        until(() -> listed(cal, "2026年下半年公务员笔试"));

        // In the header with id 77, child 1 is the month label and child 2 turns to the next
        // month.
        Button label = (Button) ((ViewGroup) cal.findViewById(77)).getChildAt(1);
        Calendar next = Calendar.getInstance();
        // Adding one month rolls the year over when needed, so the expected label is built with
        // the same yyyy-MM format.
        next.add(Calendar.MONTH, 1);
        ((ViewGroup) cal.findViewById(77)).getChildAt(2).performClick();
        String want = new SimpleDateFormat("yyyy-MM").format(next.getTime());
        until(() -> label.getText().toString().equals(want));
        // Tapping the month label brings the calendar back to the current month and its exams.
        label.performClick();
        String thisMonth = new SimpleDateFormat("yyyy-MM").format(new Date());
        until(() -> label.getText().toString().equals(thisMonth) && listed(cal, "2026年下半年公务员笔试"));
    }

    /**
     * Taps the first row whose text contains the subject and returns the PersonPlanSettings that
     * the tap started.
     */
    static PersonPlanSettings openPlan(KSCalendar cal, String subject) {
        ListView lv = list(cal);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().contains(subject)) {
                tap(lv, i);
                return next(cal);
            }
        }
        throw new AssertionError("no plan " + subject);
    }

    static void back(KSCalendar cal, PersonPlanSettings p, String toast) {
        // Saving or deleting finishes PersonPlanSettings with a toast; both must be seen before
        // the calendar reloads.
        until(() -> p.isFinishing() && toast.equals(toast()));
        // The test does not resume the calendar after the plan screen closes, so onResume is
        // called by reflection to reload the list.
        ReflectionHelpers.callInstanceMethod(cal, "onResume");
    }

    @Test
    public void ownPlansAreAddedEditedAndDeleted() {
        KSCalendar cal = (KSCalendar) open("zhangsan", "123456", "jihua");
        until(() -> listed(cal, "考务工作会议"));
        cal.findViewById(R.id.add).performClick();
        PersonPlanSettings add = next(cal);
        ((EditText) add.findViewById(R.id.subjectwords)).setText("巡考准备");
        add.findViewById(R.id.saveanpai).performClick();
        back(cal, add, "保存成功");
        until(() -> listed(cal, "巡考准备"));

        PersonPlanSettings edit = openPlan(cal, "巡考准备");
        ((EditText) edit.findViewById(R.id.subjectwords)).setText("巡考准备会");
        edit.findViewById(R.id.saveanpai).performClick();
        back(cal, edit, "保存成功");
        until(() -> listed(cal, "巡考准备会"));

        PersonPlanSettings del = openPlan(cal, "巡考准备会");
        del.findViewById(R.id.deleteanpai).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(cal, del, "删除计划安排成功");
        until(() -> listed(cal, "考务工作会议") && !listed(cal, "巡考准备"));
    }

    @Test
    public void aPlanNeedsASubjectAndAStartBeforeItsEnd() {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        HashMap<String, Object> info = new HashMap<>();
        // The plan starts at 10:00 and ends at 09:00 on the same day and has an empty subject.
        for (String[] kv : new String[][] {{"Id", "0"}, {"Subject", ""}, {"Location", ""}, {"Description", ""},
                {"StartTime", day + " 10:00"}, {"EndTime", day + " 09:00"}, {"IsAllDayEvent", "false"}, {"IsSmsNotice", "false"},
                {"smsSendTime", ""}, {"smsMobile", ""}, {"IsLoop", "false"}, {"DatePartUnit", "0"}, {"SmsHours", "0"}}) {
            info.put(kv[0], kv[1]);
        }
        PersonPlanSettings p = start(PersonPlanSettings.class, new Intent().putExtra("info", info).putExtra("add", 1));
        p.findViewById(R.id.saveanpai).performClick();
        // The time-order check runs before the subject check, so the empty subject is not reported
        // yet.
        assertEquals("开始时间晚于结束时间请重新选择", toast());
        // With a start of 08:00 before the end of 09:00, the next failing check is the empty
        // subject, and the screen stays open.
        info.put("StartTime", day + " 08:00");
        p = start(PersonPlanSettings.class, new Intent().putExtra("info", info).putExtra("add", 1));
        p.findViewById(R.id.saveanpai).performClick();
        assertEquals("请输入主题内容", toast());
        assertFalse(p.isFinishing());
        info.put("StartTime", day.replace('-', '/') + " 08:00"); // a time the check can't read
        p = start(PersonPlanSettings.class, new Intent().putExtra("info", info).putExtra("add", 1));
        p.findViewById(R.id.saveanpai).performClick();
        assertEquals("时间格式错误，请重新选择", toast());
        info.put("StartTime", "");
        info.put("EndTime", "");
        p = start(PersonPlanSettings.class, new Intent().putExtra("info", info).putExtra("add", 1));
        // The all-day switch is clicked with both times empty, and the missing start time is
        // reported.
        p.findViewById(R.id.isallday).performClick();
        p.findViewById(R.id.saveanpai).performClick();
        assertEquals("请选择开始时间", toast());
    }

    @Test
    public void aCalendarTheServerRefusesSaysSoAndMarksNoDay() {
        KSCalendar cal = (KSCalendar) open("wangwu", "111111", "kaowucx");
        until(() -> listed(cal, "2026年下半年公务员笔试"));
        // The stored areaid is blanked, and the reload in onResume makes a request that the server
        // refuses.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyToos.USERFILENAME, 0).edit().putString("areaid", "").commit();
        ReflectionHelpers.callInstanceMethod(cal, "onResume");
        until(() -> ShadowToast.showedToast("获取考试日历失败") && list(cal).getAdapter() == null);
        assertFalse(marked(cal, TODAY));
        // The refusal also empties the static set of exam days, so no cell is marked.
        assertTrue(KSCalendar.kaoshidata.isEmpty());
    }
}
