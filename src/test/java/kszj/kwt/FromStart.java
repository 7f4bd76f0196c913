package kszj.kwt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: reaching a screen the way the app does (log in, then the menu), waiting, tapping. */
public final class FromStart {
    private FromStart() {
    }

    /** Runs the main looper until the condition holds (the screens load on background threads), for a minute at most (a busy machine is slow). */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in on the Login screen. */
    public static void login(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        until(() -> login.isFinishing());
    }

    /** Logs in and taps the entry with this tag in the menu (AppList, MainActivity's first tab). */
    public static Activity open(String user, String password, String tag) {
        login(user, password);
        AppList menu = Robolectric.buildActivity(AppList.class).setup().get();
        ListView lv = menu.findViewById(R.id.list);
        until(() -> lv.getAdapter() != null);
        for (int i = 0; i < AppList.applist.size(); i++) {
            if (AppList.applist.get(i).getTag().equals(tag)) {
                tap(lv, i);
                return next(menu);
            }
        }
        throw new AssertionError("no menu entry " + tag);
    }

    /** Starts a screen by its Intent. */
    public static <T extends Activity> T start(Class<T> c, Intent it) {
        it.setClass(RuntimeEnvironment.getApplication(), c);
        return Robolectric.buildActivity(c, it).setup().get();
    }

    /** Starts the screen the activity started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", it != null);
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps row n of a list (header rows count) the way a touch does. */
    public static void tap(AdapterView<?> lv, int n) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 8000);
        lv.performItemClick(lv.getChildAt(n - lv.getFirstVisiblePosition()), n, lv.getAdapter().getItemId(n));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest shown dialog that is not a progress spinner and holds a view with this id (0: any). */
    public static android.app.Dialog dialog(int id) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof android.app.ProgressDialog) && (id == 0 || d.findViewById(id) != null)) {
                return d;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Types into the latest alert dialog's own view and presses its positive button. */
    public static void answer(String text) {
        android.app.AlertDialog d = (android.app.AlertDialog) dialog(0);
        View v = shadowOf(d).getView();
        if (v != null) {
            ((android.widget.EditText) v).setText(text);
        }
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the latest action sheet (Tools.createCustomDialog) that shows this text. */
    public static void sheet(String text) {
        android.view.ViewGroup g = (android.view.ViewGroup) dialog(R.id.dialog_item_layout).findViewById(R.id.dialog_item_layout);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((android.widget.TextView) g.getChildAt(i)).getText().toString().equals(text)) {
                g.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no sheet entry " + text);
    }

    /**
     * Lets the screens' spinner threads (each shows its ProgressDialog from a thread of its own)
     * finish showing or closing it before the start draws the screen (StubRunner ends them after each test).
     */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** How many threads running this screen's own run() do (looping) or don't run a message loop: a spinner's thread loops, a worker doesn't. */
    public static long threads(Class<?> screen, boolean looping) {
        return Thread.getAllStackTraces().values().stream().filter(s -> java.util.Arrays.stream(s)
                .anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$") && f.getMethodName().equals("run"))
                && java.util.Arrays.stream(s).anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop")) == looping).count();
    }

    /** How many java.util.Timer threads are alive. */
    public static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
