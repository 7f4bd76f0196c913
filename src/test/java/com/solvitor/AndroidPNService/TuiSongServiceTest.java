/*
 * Runs the push client end to end under Robolectric against a stub push server. Configuration
 * starts the service, and the service registers and comes online. A pushed notice then becomes a
 * notification whose tap opens TuiSongList, and reading it sends receipts back. A second test
 * checks that the boot receiver starts the service only once an app id is stored.
 */
package com.solvitor.AndroidPNService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import kszj.kwt.R;
import kszj.kwt.TuiSongList;
import stubserver.PushServer;
import stubserver.StubRunner;

/** The push client module as an app would use it: init, login, a notice, its receipts, boot. */
@RunWith(StubRunner.class)
public class TuiSongServiceTest {
    /**
     * Polls until done holds. Each round idles the main looper so posted work runs, then sleeps 20
     * ms so background threads and the stub server can progress. It fails after 15 seconds.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void noticeShowsAndIsReadBack() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Activity home = Robolectric.buildActivity(TuiSongList.class).create().get();
        // User details are stored before init so the registration the service sends carries 1001
        // as its ext.
        TuiSongConfig.setUserMes(app, "1001", "10003");
        TuiSongConfig.init(home, "10003", R.drawable.icon);
        // init only requests the start; the Intent is captured here and the service is built by
        // hand from it, since Robolectric does not run started services.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TuiSongService.class.getName(), start.getComponent().getClassName());

        ServiceController<TuiSongService> s = Robolectric.buildService(TuiSongService.class, start).create().startCommand(0, 1);
        String dev = s.get().getDeviceID();
        // Both conditions are needed: the device must be connected and must have registered its
        // details.
        until(() -> PushServer.online().contains(dev) && PushServer.DEVICES.containsKey(dev));
        // The stored registration is a JSON string whose ext field must hold the user id set
        // above.
        assertEquals("1001", new org.json.JSONObject(String.valueOf(((java.util.Map<?, ?>) PushServer.DEVICES).get(dev))).getString("ext"));

        // notify returns the id used both for the posted notification and as the key of its
        // receipts.
        int id = PushServer.notify(dev, "明天8点开考，请提前到岗");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification and the delivered receipt together, since either may arrive
        // first.
        until(() -> shadowOf(nm).getNotification(id) != null && "delivered".equals(PushServer.RECEIPTS.get("" + id)));
        Notification n = shadowOf(nm).getNotification(id);
        // Tapping the notification must open TuiSongList carrying the notice text as the
        // tuisongmes extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TuiSongList.class.getName(), open.getComponent().getClassName());
        assertEquals("明天8点开考，请提前到岗", open.getStringExtra("tuisongmes"));

        Activity opened = Robolectric.buildActivity(TuiSongList.class, open).create().get();
        // Marking the notice read from the opened screen must send a read receipt and cancel the
        // notification.
        TuiSongConfig.ReadNotifi(opened);
        until(() -> "read".equals(PushServer.RECEIPTS.get("" + id)));
        assertNull(shadowOf(nm).getNotification(id));
        s.destroy();
    }

    @Test
    public void bootStartsTheServiceOnlyWithAnAppId() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With no app id stored, the boot broadcast starts nothing, even after two seconds of
        // looper time.
        new TuiSongBootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedService());

        // Once an app id is saved, the same broadcast must start TuiSongService.
        TuiSongConfig.setAppId(Robolectric.buildActivity(TuiSongList.class).create().get(), "10003");
        new TuiSongBootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TuiSongService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
