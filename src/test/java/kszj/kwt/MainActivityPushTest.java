/*
 * Checks that MainActivity, after login, registers with the stub push server and turns push
 * Intents into MyDialog screens. During setup the test captures System.out to see the tag
 * callback's message, then waits for PushServer.DEVICES to hold the registration under the device
 * number. It then sends two Intents through onNewIntent: one carries a JPush alert and one names
 * an own notification. It reads the MyDialog Intent each of them started.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import kszj.tools.MyToos;
import stubserver.PushServer;
import stubserver.StubRunner;

/** The JPush notices MainActivity opens, and its push registration after login. */
@RunWith(StubRunner.class)
@Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
public class MainActivityPushTest {
    // Takes started Intents newest first until one names MyDialog, dropping any others started
    // along with it, and fails if none does.
    static Intent dialog(MainActivity a) {
        Intent it;
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.shadow.api.Shadow.extract(a);
        while ((it = sa.getNextStartedActivity()) != null) {
            if (it.getComponent() != null && MyDialog.class.getName().equals(it.getComponent().getClassName())) {
                return it;
            }
        }
        throw new AssertionError("no MyDialog started");
    }

    @Test
    public void jpushNoticesOpenTheNoticeDialog() throws Exception {
        FilesKit.login("zhangsan", "123456");
        Context app = RuntimeEnvironment.getApplication();
        // Sets ANDROID_ID before MainActivity starts, so the device identity is present during
        // setup.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // System.out is swapped only around setup and restored in finally, so a failure cannot
        // leave later tests writing into this buffer.
        System.setOut(new java.io.PrintStream(log, true, "UTF-8"));
        ActivityController<MainActivity> c;
        try {
            c = Robolectric.buildActivity(MainActivity.class).setup();
            // Idling runs the callbacks posted during setup while output is still being captured.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        org.junit.Assert.assertTrue(log.toString("UTF-8").contains("设置标签成功")); // the JPush tags' callback
        String reg = JPushInterface.getRegistrationID(app);
        String dev = MyToos.getDevno(app);
        // DEVICES is read as a raw Map. The value for this device number is turned into a string
        // and polled until it mentions the registration id.
        until(() -> String.valueOf(((java.util.Map<?, ?>) PushServer.DEVICES).get(dev)).contains(reg));
        // The stored record is JSON whose ext field must be 1001, the same key KWTAppTest finds in
        // GeoApi.
        assertEquals("1001", new org.json.JSONObject(String.valueOf(((java.util.Map<?, ?>) PushServer.DEVICES).get(dev))).getString("ext"));

        // newIntent runs onNewIntent on the live activity; an alert extra must come out as dialog
        // type 3, with the alert text as title.
        c.newIntent(new Intent().putExtra(JPushInterface.EXTRA_ALERT, "考场安排有变，请查看"));
        Intent d = dialog(c.get());
        assertEquals(3, d.getIntExtra("dialogtype", 0));
        assertEquals("考场安排有变，请查看", d.getStringExtra("title"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted first so the test can see it cancelled: an Intent with isownno
        // 1 and noid 7 must open the dialog and remove that notification.
        nm.notify(7, new android.app.Notification());
        c.newIntent(new Intent().putExtra("isownno", 1).putExtra("noid", 7).putExtra("title", "已发送的推送"));
        assertEquals("已发送的推送", dialog(c.get()).getStringExtra("title"));
        org.junit.Assert.assertNull(shadowOf(nm).getNotification(7));
        // This test builds MainActivity itself, so it stops the RealTabs timer here instead of in
        // an @After.
        RealTabs.stopTimer(c.get());
    }
}
