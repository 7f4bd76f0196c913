/*
 * Drives the settings screens inside a full MainActivity whose tabs really run, through the
 * RealTabs shadows. It covers the switches and their stored preferences, the rows that open other
 * screens, the version checks, clearing chats, changing the password against the server, and the
 * exit flow. Each main screen is kept in a field so the After step can cancel its location timer.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretec.baidumap.CurrentLocation;
import com.zenretec.kaowu.shijuanmanage.ShiJuanUploadService;

import java.security.Permission;
import java.util.List;

import kszj.tools.MyToos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.LoginApi;
import stubserver.StubRunner;

/** The settings tab, the older settings screen, password change, exit. */
@RunWith(StubRunner.class)
@Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
public class SettingsTest {
    // Set by mainOf, so stopTimer reaches the last main screen even when a test fails.
    private MainActivity main;

    @After
    public void stopTimer() {
        RealTabs.stopTimer(main);
    }

    MainActivity mainOf(String user, String password) {
        login(user, password);
        // setup runs the whole lifecycle, so RealTabs.Local has already created the tab screens
        // before the test touches them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    static String started(Activity a) {
        // Consumes the recorded intent, so each call sees the next started activity; if none was
        // started, the null intent throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String alert() {
        // dialog(0) fails with an AssertionError while no dialog is shown yet. That counts as not
        // ready, so until keeps waiting instead of failing.
        until(() -> {
            try {
                return dialog(0) instanceof AlertDialog;
            } catch (AssertionError e) {
                return false;
            }
        });
        return shadowOf((AlertDialog) dialog(0)).getMessage().toString();
    }

    @Test
    public void settingsTabSwitchesPersistAndGpsUploadStopsAndRestartsTheTimer() {
        MainActivity main = mainOf("zhangsan", "123456");
        main.findViewById(R.id.settingclick).performClick();
        // The settings screen is looked up under the id "3" given to its tab.
        KWTSettings settings = (KWTSettings) main.getLocalActivityManager().getActivity("3");
        assertEquals("zhangsan", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        assertEquals("四川省", ((TextView) settings.findViewById(R.id.userarea)).getText().toString());
        Object timer = ReflectionHelpers.getField(main, "timer");
        assertNotNull(timer);
        // The first click turns GPS upload off and must null main's timer. The second turns it
        // back on and must put a new Timer there, not the old one.
        settings.findViewById(R.id.gpsupload).performClick();
        // Idling the main looper lets the work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyToos.getGPSbg(settings));
        assertNull(ReflectionHelpers.getField(main, "timer"));
        settings.findViewById(R.id.gpsupload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ReflectionHelpers.getField(main, "timer"));
        assertNotSame(timer, ReflectionHelpers.getField(main, "timer"));
        settings.findViewById(R.id.openvoice).performClick();
        settings.findViewById(R.id.rempwd).performClick();
        // The default passed here is true, so reading false proves the click stored a value.
        assertFalse(settings.getSharedPreferences(KWTSettings.USERFILE, 0).getBoolean("openvoice", true));
        assertTrue(MyToos.getRemPwd(settings));
    }

    @Test
    public void settingsRowsOpenTheirScreensCheckTheVersionAndClearTheChats() {
        MainActivity main = mainOf("zhangsan", "123456");
        main.findViewById(R.id.setting).performClick();
        KWTSettings settings = (KWTSettings) main.getLocalActivityManager().getActivity("3");
        settings.findViewById(R.id.changepassword).performClick();
        assertEquals(ChangePassword.class.getName(), started(settings));
        settings.findViewById(R.id.tuisongmsg).performClick();
        assertEquals(TuiSongList.class.getName(), started(settings));
        LocationManager lm = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the location row only shows a toast. Turning the network
        // provider back on is enough to open CurrentLocation.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        settings.findViewById(R.id.mylocation).performClick();
        assertEquals("定位功能未开启，请检查手机定位服务和网络定位功能是否打开", toast());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        settings.findViewById(R.id.mylocation).performClick();
        assertEquals(CurrentLocation.class.getName(), started(settings));
        settings.findViewById(R.id.checkupdate).performClick();
        until(() -> toast() != null && toast().startsWith("1.0已经是最新版本！"));
        // A higher server version makes the next check offer an upgrade. The finally puts 1.0 back
        // so other tests see the usual version.
        LoginApi.version = "2.0";
        try {
            settings.findViewById(R.id.checkupdate).performClick();
            until(LoginTest::sheetShown);
            assertEquals(List.of("考务通有新版本请升级！", "升级", "取消"), LoginTest.sheetTexts());
            sheet("取消");
        } finally {
            LoginApi.version = "1.0";
        }
        settings.findViewById(R.id.clearchatmes).performClick();
        sheet("确定");
        assertEquals("聊天记录已清除", toast());
    }

    @Test
    public void olderSettingScreenStoresItsBoxesAndOpensItsScreens() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ((CheckBox) setting.findViewById(R.id.openservice)).performClick();
        ((CheckBox) setting.findViewById(R.id.autologin)).performClick();
        assertTrue(setting.getSharedPreferences(Setting.USERFILE, 0).getBoolean("openservice", false));
        assertTrue(MyToos.getAutoLogin(setting));
        setting.findViewById(R.id.dingwei).performClick();
        assertEquals(CurrentLocation.class.getName(), started(setting));
        setting.findViewById(R.id.changepassword).performClick();
        assertEquals(ChangePassword.class.getName(), started(setting));
        setting.findViewById(R.id.checkUpdate).performClick();
        // The version check answers later, so the toast is waited for instead of read at once.
        until(() -> "1.0已经是最新版本！".equals(toast()));
    }

    static void change(ChangePassword screen, String old, String now, String again) {
        ((EditText) screen.findViewById(R.id.lastpassword)).setText(old);
        ((EditText) screen.findViewById(R.id.newpassword)).setText(now);
        ((EditText) screen.findViewById(R.id.repeatpassword)).setText(again);
        screen.findViewById(R.id.changepassword).performClick();
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNextLoginNeedsTheNewOne() {
        login("wangwu", "111111");
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // A new password that does not match its repeat is refused with a toast; a wrong old
        // password brings the failure dialog.
        change(screen, "111111", "222222", "333333");
        assertEquals("两次密码输入不正确请重新输入！", toast());
        change(screen, "999999", "222222", "222222");
        assertEquals("修改密码失败！", alert());
        dialog(0).dismiss();
        change(screen, "111111", "222222", "222222");
        assertEquals("恭喜您修改密码成功！", alert());
        dialog(0).dismiss();
        Login again = LoginTest.loginScreen();
        // After the change, the old password must fail on a fresh Login screen and the new one
        // must work.
        LoginTest.submit(again, "wangwu", "111111");
        until(() -> "用户名或密码错误".equals(toast()));
        login("wangwu", "222222");
        // Changes the password back so later tests can log in with the usual one.
        change(screen, "222222", "111111", "111111");
        assertEquals("恭喜您修改密码成功！", alert());
    }

    /** Turns System.exit into an exception, so the exit receiver's end can be watched. */
    static final class NoExit extends SecurityManager {
        /**
         * Allows every other permission, so installing this manager changes nothing else.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The thrown exception ends System.exit, so control unwinds into the test instead of
            // the JVM stopping.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void backOnTheMainScreenAsksThenQuitStopsTheServicesAndClosesTheScreens() {
        MainActivity main = mainOf("zhangsan", "123456");
        AppList menu = (AppList) main.getLocalActivityManager().getActivity("0");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("确定要退出程序吗？", "确定", "取消"), LoginTest.sheetTexts());
        int exits = 0;
        // The first step taps 确定. Once an exit is caught, later steps only idle the main looper so
        // the remaining posted work runs. The loop stops when a step completes without calling
        // exit.
        Runnable step = () -> sheet("确定");
        SecurityManager guard = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            while (true) {
                try {
                    step.run();
                    break;
                } catch (SecurityException e) {
                    exits++;
                    step = () -> shadowOf(Looper.getMainLooper()).idle();
                }
            }
        } finally {
            // The previous manager is restored even if a step fails with another error.
            System.setSecurityManager(guard);
        }
        // At least one exit attempt must have happened for the quit flow to count as finished.
        assertTrue(exits > 0);
        assertFalse(MyToos.getIsonLogin(main));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "kszj.kwt.chatsexit".equals(i.getAction())));
        assertTrue(sent.stream().anyMatch(i -> "kszj.kwt.location".equals(i.getAction())
                && i.getShortExtra("TStype", (short) 0) == 15 && i.getIntExtra("destid", 0) == -1));
        // Robolectric records the stopped service, and its intent is read back here.
        assertEquals(ShiJuanUploadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
