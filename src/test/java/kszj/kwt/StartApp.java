/*
 * Walks the app from Logo through Login, saving a numbered PNG of each screen and printing its
 * visible texts. If a user and password are given as system properties, it goes on into the main
 * screen and its tabs. After login the services Robolectric recorded are drained, and only the
 * first TService intent is built and started; its friend list is awaited before the menu is shown.
 * The run ends by cancelling MainActivity's timer and destroying that service.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kszj.tools.MyToos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubRunner;

/**
 * The start of the app in its host, Robolectric, with the stand-in servers up: Logo, then Login
 * and, given -Dkwt.user and -Dkwt.password, the login and the main screen's four tabs. Each
 * screen shown is written to target/screens/NN-name.png and its texts are printed. The services
 * the app starts (Robolectric only records them) are run as Android would run them.
 * Run: mvn test -Dtest=StartApp [-Dkwt.user=zhangsan -Dkwt.password=123456]
 */
@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp", shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
public class StartApp {
    // Screenshot counter, increased before each write so the first file is numbered 01.
    private int shots;

    static String property(String name) {
        String v = System.getProperty(name);
        // An unset, empty or unexpanded ${...} property counts as absent, so a build that passes
        // the placeholder through still stops at Login.
        return v == null || v.isEmpty() || v.startsWith("${") ? null : v;
    }

    @Test
    public void start() throws Exception {
        // a device has an ANDROID_ID (the push registration reads it); Robolectric leaves it unset
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9c1e4b7a2d5f8031");
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        show("logo", logo);
        until(logo::isFinishing);
        Intent it = shadowOf(logo).getNextStartedActivity();
        Login login = Robolectric.buildActivity(Login.class, it).setup().get();
        // Login is shown only once getNetVersion gives a non-empty value.
        until(() -> MyToos.getNetVersion(login).length() > 0);
        show("login", login);
        String user = property("kwt.user");
        String password = property("kwt.password");
        if (user == null || password == null) {
            System.out.println("(no -Dkwt.user and -Dkwt.password: stopping at Login)");
            return;
        }
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Stops waiting either when Login finishes or when Login is still open and shows a toast
        // other than the success one, which is the refused case.
        until(() -> login.isFinishing() || (toast() != null && !login.isFinishing() && !"登录成功！".equals(toast())));
        System.out.println("toast: " + toast());
        if (!login.isFinishing()) {
            show("login-refused", login);
            return;
        }
        MainActivity main = next(login);
        TService service = null;
        // Every recorded started-service intent is consumed; the loop ends when the next one is
        // null.
        for (Intent svc; (svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null && TService.class.getName().equals(svc.getComponent().getClassName())) {
                // startCommand(0, 1) passes flags 0 and start id 1. Only the first TService intent
                // is run; the rest are only consumed.
                service = Robolectric.buildService(TService.class, svc).create().startCommand(0, 1).get();
            }
        }
        if (service != null) {
            until(() -> TService.friendlist != null);
        }
        AppList menu = (AppList) main.getLocalActivityManager().getActivity("0");
        until(() -> ((android.widget.ListView) menu.findViewById(R.id.list)).getAdapter() != null);
        show("main-menu", main);
        int[] buttons = {R.id.file, R.id.chat, R.id.setting};
        String[] names = {"main-files", "main-chat", "main-settings"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Lets the tab switch finish before its shot.
            settle();
            show(names[i], main);
        }
        // The timer would otherwise keep a thread running after the test.
        RealTabs.stopTimer(main);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Writes the screen as a PNG and prints its texts. */
    void show(String name, Activity a) throws Exception {
        settle();
        View decor = a.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 400 by 720 pixels, matching the
        // bitmap, so the whole screen is drawn into it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 400, 720);
        Bitmap bm = Bitmap.createBitmap(400, 720, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        File dir = new File(System.getProperty("kwt.screens", "target/screens"));
        dir.mkdirs();
        // With a successful login, logo is 01, login is 02, and the menu shot becomes
        // 03-main-menu.png.
        File f = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        texts(decor, texts);
        System.out.println("== " + a.getClass().getSimpleName() + " (" + f + ") ==" + texts);
    }

    static void texts(View v, StringBuilder out) {
        // Hidden views are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty EditText is printed as its hint in brackets; a null hint prints as [null].
            if (t.length() == 0 && v instanceof EditText) {
                t = "[" + ((EditText) v).getHint() + "]";
            }
            if (t != null && t.length() > 0) {
                out.append("\n  ").append(t);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
