/*
 * Drives the Login screen against the stub login server and checks what each path leaves behind. A
 * good login finishes Login and opens MainActivity with four tabs and the loaded menu, while a
 * wrong password keeps Login open with the server's toast. The remember and auto-login toggles
 * refill and resubmit the form at the next start, and a newer server version blocks login behind
 * an upgrade sheet. The offline apps button appears only once a user is stored. loginScreen waits
 * for the version check before any test acts, because the upgrade sheet depends on that check.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenretec.kaowu.shijuanmanage.ShiJuantypeSelect;
import com.zenretec.kaowu.zhunkaozheng.KCScan;
import com.zenretec.zhunkaozheng.ZhunkaoInfo;

import java.util.ArrayList;
import java.util.List;

import kszj.tools.MyToos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.LoginApi;
import stubserver.StubRunner;

/** The login, its toggles, the version check and the offline apps. */
@RunWith(StubRunner.class)
@Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
public class LoginTest {
    // Set only by the test that opens MainActivity, and passed to RealTabs.stopTimer after every
    // test, so in the other tests it is null.
    private MainActivity main;

    @After
    public void stopTimer() {
        RealTabs.stopTimer(main);
    }

    /** Opens Login and waits for its version check to finish. */
    static Login loginScreen() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The stored net version stays empty until the check answers, so a non-empty value marks
        // the check as done before anything is submitted.
        until(() -> MyToos.getNetVersion(login).length() > 0);
        return login;
    }

    // Only fills in the fields and clicks. Callers wait for the outcome themselves, because a
    // rejected or blocked login never finishes Login.
    static void submit(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Whether an action sheet (Tools.createCustomDialog) is showing. */
    static boolean sheetShown() {
        try {
            // dialog throws when nothing matches, so the catch turns absence into false; the null
            // comparison itself never fails.
            return dialog(R.id.dialog_item_layout) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The texts of the rows of the latest action sheet. */
    static List<String> sheetTexts() {
        // Uses the same lookup as FromStart.sheet, but reads every row's text instead of clicking
        // one.
        ViewGroup g = (ViewGroup) dialog(R.id.dialog_item_layout).findViewById(R.id.dialog_item_layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            texts.add(((TextView) g.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void logsInToTheFourTabsAndTheUsersMenu() {
        Login login = loginScreen();
        submit(login, "zhangsan", "123456");
        // Finishing marks a successful login, so the toast and the stored short name are checked
        // only after it.
        until(login::isFinishing);
        assertEquals("登录成功！", toast());
        assertEquals("张三", MyToos.getUserShortName(login));
        // next builds MainActivity from the Intent that Login started.
        main = next(login);
        TabHost tabs = main.getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals(0, tabs.getCurrentTab());
        // The tab activities are kept by the LocalActivityManager under string ids: "0" holds the
        // menu and "3" the settings.
        AppList menu = (AppList) main.getLocalActivityManager().getActivity("0");
        ListView lv = menu.findViewById(R.id.list);
        until(() -> lv.getAdapter() != null);
        // This user's menu has 11 rows, and entry 7 is the folder that MenuTest opens as a child
        // list.
        assertEquals(11, lv.getAdapter().getCount());
        assertEquals("考务管理", AppList.applist.get(7).getName());
        main.findViewById(R.id.settingclick).performClick();
        assertTrue(main.getLocalActivityManager().getActivity("3") instanceof KWTSettings);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        Login login = loginScreen();
        submit(login, "zhangsan", "654321");
        // Waits for the toast rather than for an end state, since a failed login leaves Login
        // open.
        until(() -> "用户名或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        // Null here means that no screen was started at all.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedPasswordAndAutoLoginLogInAtTheNextStart() {
        Login first = loginScreen();
        // Each click flips a stored setting, and both are checked right after.
        first.findViewById(R.id.rempwd).performClick();
        first.findViewById(R.id.autologin_img).performClick();
        assertTrue(MyToos.getRemPwd(first) && MyToos.getAutoLogin(first));
        submit(first, "lisi", "654321");
        until(first::isFinishing);
        // A fresh Login reads the stored user and password into the fields and, with auto-login
        // on, submits them itself, so the test waits for it to finish without any click.
        Login again = loginScreen();
        assertEquals("lisi", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("654321", ((EditText) again.findViewById(R.id.password)).getText().toString());
        until(again::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndHoldsTheLogin() {
        // The stub server's version is a static field. Raising it makes loginScreen's check offer
        // the update, and finally restores it so later tests see the usual version.
        LoginApi.version = "2.0";
        try {
            Login login = loginScreen();
            assertEquals("2.0", MyToos.getNetVersion(login));
            assertEquals(List.of("考务通有新版本请升级！", "升级", "取消"), sheetTexts());
            // Dismissing the sheet does not let a login through: submitting again brings the same
            // sheet back, and Login stays open.
            sheet("取消");
            submit(login, "zhangsan", "123456");
            assertEquals(List.of("考务通有新版本请升级！", "升级", "取消"), sheetTexts());
            assertFalse(login.isFinishing());
        } finally {
            LoginApi.version = "1.0";
        }
    }

    @Test
    public void offlineAppsOpenFromLoginOnceAUserIsStored() {
        Login login = loginScreen();
        // The button is hidden while no user is stored; the login below stores one, so the next
        // Login shows it.
        assertEquals(View.GONE, login.findViewById(R.id.qrcodescan).getVisibility());
        submit(login, "zhangsan", "123456");
        until(login::isFinishing);
        Login again = loginScreen();
        again.findViewById(R.id.qrcodescan).performClick();
        OfflineApps offline = next(again);
        ListView lv = offline.findViewById(R.id.list);
        // Rows 0 to 2 of the offline list open these screens in order, and each tap's Intent is
        // removed before the next tap.
        Class<?>[] screens = {ShiJuantypeSelect.class, ZhunkaoInfo.class, KCScan.class};
        for (int i = 0; i < screens.length; i++) {
            tap(lv, i);
            assertEquals(screens[i].getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        }
        // The stored records are joined by @; the string must start with the first record and
        // contain the fifth.
        assertTrue(MyToos.getZKSData(offline).startsWith("考生一@000000000000000001@"));
        assertTrue(MyToos.getZKSData(offline).contains("考生五@000000000000000005@"));
    }
}
