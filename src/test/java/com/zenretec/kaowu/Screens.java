/*
 * Shared helpers for the exam-site screen tests: starting screens, finding a menu entry, tapping
 * and reading rows, and filling dialogs. start records each screen's controller and starting
 * intent in two static maps. back and resume rely on those entries, so screens they handle must
 * have been opened through start or next. Lists are laid out very tall so every row exists as a
 * child view before it is tapped or read. Dialog helpers idle the main looper after confirming, so
 * that work posted by the buttons has run when they return.
 */
package com.zenretec.kaowu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import kszj.kwt.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests of the exam-site screens share (they extend it): starting screens, tapping;
 * waiting and action sheets are FromStart's.
 */
public class Screens {
    /**
     * Keyed by the activity and never cleared. resume uses it to pause and resume a screen, and
     * back uses the intent stored below to route a child's result.
     */
    private static final Map<Activity, ActivityController<?>> RUNNING = new HashMap<>();
    private static final Map<Activity, Intent> STARTED_WITH = new HashMap<>();

    public static <T extends Activity> T start(Class<T> c, Intent it) {
        // Naming the class in the intent lets callers pass a bare Intent.
        it.setClass(RuntimeEnvironment.getApplication(), c);
        ActivityController<T> ac = Robolectric.buildActivity(c, it).setup();
        RUNNING.put(ac.get(), ac);
        STARTED_WITH.put(ac.get(), it);
        return ac.get();
    }

    /**
     * Logs in (zhangsan, whose area is the whole province) and opens the menu entry with this tag:
     * AppList shows the groups, ChildAppList the entries of one.
     */
    public static <T extends Activity> T menu(String tag) {
        return menu("zhangsan", "123456", tag);
    }

    public static <T extends Activity> T menu(String user, String password, String tag) {
        kszj.kwt.FromStart.login(user, password);
        // The empty loop drains every start that login queued, so next does not pick one up later.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the tabs Login opens are not followed here
        }
        Activity top = start(kszj.kwt.AppList.class, new Intent());
        ListView groups = top.findViewById(R.id.list);
        kszj.kwt.FromStart.until(() -> groups.getAdapter() != null);
        // Searches group i and entry j for the tag. Tapping group i in AppList opens that group's
        // entries, and tapping entry j opens the wanted screen.
        for (int i = 0; i < kszj.kwt.AppList.applist.size(); i++) {
            java.util.List<kszj.tools.App> entries = kszj.kwt.AppList.applist.get(i).getChilds();
            for (int j = 0; j < entries.size(); j++) {
                if (tag.equals(entries.get(j).getTag())) {
                    tap(groups, i);
                    Activity sub = next(top);
                    tap((ListView) sub.findViewById(R.id.list), j);
                    return next(sub);
                }
            }
        }
        throw new AssertionError("no menu entry " + tag);
    }

    /** Starts the screen the activity started last (the app runs it the same way). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent it = shadowOf(from).getNextStartedActivity();
        // The failure message includes the last toast, which often says why no screen was started.
        assertNotNull("nothing started; last toast: " + ShadowToast.getTextOfLatestToast(), it);
        try {
            return start((Class<T>) Class.forName(it.getComponent().getClassName()), it);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The child finished: its result goes back to the parent, which comes to the front again. */
    public static void back(Activity child, Activity parent) {
        assertTrue("still open", child.isFinishing());
        // The result is delivered with the very intent the child was started with, which
        // receiveResult matches against the parent's pending request.
        shadowOf(parent).receiveResult(STARTED_WITH.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        resume(parent);
    }

    /** The screen comes to the front again (its onResume reloads). */
    public static void resume(Activity a) {
        // Fails if the activity was not opened through start, because there is then no controller
        // recorded for it.
        RUNNING.get(a).pause().resume();
    }

    public static String toast() {
        // String.valueOf turns a missing toast into the text "null" rather than a null value.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    public static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    /** The list a screen builds into its "mylayout" container. */
    public static ListView list(Activity a) {
        ViewGroup g = a.findViewById(R.id.mylayout);
        return g.getChildCount() > 0 && g.getChildAt(0) instanceof ListView ? (ListView) g.getChildAt(0) : null;
    }

    /** Rows of that list, header and footer rows included; -1 while it has none. */
    public static int rows(Activity a) {
        ListView lv = list(a);
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    /** Taps row n of the list (header and footer rows count) as a touch does. */
    public static void tap(ListView lv, int n) {
        View row = row(lv, n);
        // A row that handles its own click takes the tap. Only otherwise does the list's item
        // click run, with the row's adapter id.
        if (!row.performClick()) {
            lv.performItemClick(row, n, lv.getAdapter().getItemId(n));
        }
    }

    public static void tap(Activity a, int n) {
        tap(list(a), n);
    }

    /** Row n as the list lays it out (tall enough to hold every row). */
    static View row(ListView lv, int n) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 20000);
        // The index is relative to the first visible position; with 20000 pixels of height that
        // position is normally 0.
        return lv.getChildAt(n - lv.getFirstVisiblePosition());
    }

    /** The texts a list row shows. */
    public static String text(ListView lv, int n) {
        return texts(row(lv, n));
    }

    public static String texts(View v) {
        if (v instanceof TextView) {
            // Each text is followed by a space. For example, a row with texts "A" and "B" reads "A
            // B ".
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Types into the search field of a list's search bar, as a user does (it has the focus). */
    public static void search(ListView lv, String keyword) {
        EditText field = lv.findViewById(R.id.searchwordsfield);
        field.requestFocus();
        // The shadow's current focus is set too, so code that asks the activity for its focused
        // view finds the field.
        shadowOf((Activity) lv.getContext()).setCurrentFocus(field);
        field.setText(keyword);
    }

    /** Types into the input dialog on show and confirms it. */
    public static void enter(String value) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the date, then the time, in the pickers the screen shows one after the other. */
    public static void pickDateTime(java.util.Calendar t) {
        // The date picker must be the latest dialog. The time picker is read only after the date
        // is confirmed, because the screen shows it next.
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(t.get(java.util.Calendar.YEAR), t.get(java.util.Calendar.MONTH), t.get(java.util.Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.TimePickerDialog tp = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(t.get(java.util.Calendar.HOUR_OF_DAY), t.get(java.util.Calendar.MINUTE));
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the alert on show. */
    public static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The button is taken from the latest alert dialog, so the alert must already be on show
        // when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
