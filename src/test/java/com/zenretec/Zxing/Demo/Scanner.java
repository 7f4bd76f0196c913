/*
 * Shared helpers for the scanner tests. scan drives a real CaptureActivity with synthetic NV21
 * camera frames made by frame, then returns its result to the activity that launched it. login and
 * open walk the app's menu to reach a screen, and des produces ticket text. tag, mifare,
 * discovered and nfcOn fake NFC hardware and tag delivery. Several helpers read private fields by
 * reflection, so they depend on the field names camera, previewCallback and sources.
 */
package com.zenretec.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import android.widget.ListView;

import java.util.ArrayList;

import kszj.kwt.AppList;
import kszj.kwt.FromStart;
import kszj.kwt.R;
import kszj.tools.App;
import kszj.tools.MyToos;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/** What the scanning tests share: a QR code held to the camera, ticket text, NFC tags. */
public final class Scanner {
    private Scanner() {
    }

    /**
     * The caller has just opened the scanner: runs it, holds a QR code of this text to the
     * camera (after one frame without a code), and hands its result back to the caller.
     */
    public static Intent scan(Activity caller, String text) throws Exception {
        // Media info is set first so any sound the scanner plays can load.
        sound();
        ShadowActivity.IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
        // Also consumes the next entry of the plain started-activity queue, so callers' later
        // reads do not see this start.
        shadowOf(caller).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), open.intent.getComponent().getClassName());
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, open.intent).setup();
        SurfaceView preview = c.get().findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The fake surface does not report creation on its own, so each registered callback is
        // told here, as a real surface would do.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(c.get(), "camera");
        Camera.Parameters p = camera.getParameters();
        // 320x240 matches the size of the frames built below.
        p.setPreviewSize(320, 240);
        camera.setParameters(p);
        // A 320x240 NV21 frame is 115200 bytes; filling it with 128 gives a flat grey image with
        // no code.
        byte[] blank = new byte[320 * 240 * 3 / 2];
        Arrays.fill(blank, (byte) 128);
        shadowOf(camera).invokePreviewCallback(blank);
        // The preview callback is cleared after the blank frame. Waiting for it to be set again
        // shows the activity processed that frame and asked for the next one, before the code
        // frame is sent.
        ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
        FromStart.until(() -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);
        shadowOf(camera).invokePreviewCallback(frame(text, 320, 240));
        FromStart.until(() -> c.get().isFinishing());
        Intent result = shadowOf(c.get()).getResultIntent();
        // Forwards the scanner's result code and Intent to the caller, as onActivityResult would
        // deliver them.
        shadowOf(caller).receiveResult(open.intent, shadowOf(c.get()).getResultCode(), result);
        c.pause().stop().destroy();
        return result;
    }

    /** An NV21 preview frame of width w and height h showing a QR code of this text. */
    static byte[] frame(String text, int w, int h) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 220, 220,
                java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds w*h luma bytes, then w*h/2 bytes of interleaved chroma; luma is set to white
        // and chroma to neutral 128.
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 255);
        Arrays.fill(f, w * h, f.length, (byte) 128);
        // Centres the code: for 320x240 and a 220-pixel matrix, x0 = 50 and y0 = 10. A frame
        // smaller than the matrix would index out of range.
        int x0 = (w - m.getWidth()) / 2, y0 = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Dark modules become black luma; chroma stays neutral.
                    f[(y0 + y) * w + x0 + x] = 0;
                }
            }
        }
        return f;
    }

    /** Logs in as zhangsan and returns the menu (AppList) the main screen shows. */
    public static AppList login() {
        // Drains the application's started activities so the main screen the login opened does not
        // reach callers.
        FromStart.login("zhangsan", "123456");
        while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the login opens; the menu below is built on its own
        }
        AppList menu = Robolectric.buildActivity(AppList.class).setup().get();
        ListView lv = menu.findViewById(R.id.list);
        // The menu fills its list asynchronously, so this waits until the adapter is set.
        FromStart.until(() -> lv.getAdapter() != null);
        return menu;
    }

    /**
     * Logs in and opens the menu entry with this tag, top level or in the 考务管理 group; returns
     * the screen it opens, or the group's list when the entry opens none at once.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(String tag) {
        AppList menu = login();
        ListView lv = menu.findViewById(R.id.list);
        for (int i = 0; i < AppList.applist.size(); i++) {
            App a = AppList.applist.get(i);
            // && binds tighter than ||. An entry matches when it is the tag itself, or when it is
            // the KWGL group and the search is for something inside it.
            if (a.getTag().equals(tag) || a.getTag().equals("KWGL") && !tag.equals("KWGL")) {
                FromStart.tap(lv, i);
                Activity next = FromStart.next(menu);
                if (a.getTag().equals(tag)) {
                    return (T) next;
                }
                // The group screen keeps its entries in the private field sources.
                ArrayList<App> childs = ReflectionHelpers.getField(next, "sources");
                for (int j = 0; j < childs.size(); j++) {
                    if (childs.get(j).getTag().equals(tag)) {
                        FromStart.tap((ListView) next.findViewById(R.id.list), j);
                        // Some entries act without opening a screen; then the group's own screen
                        // is returned.
                        return (T) (shadowOf(next).peekNextStartedActivity() == null ? next : FromStart.next(next));
                    }
                }
            }
        }
        // Reached when neither the top level nor the group holds the tag.
        throw new AssertionError("no menu entry " + tag);
    }

    /** Ticket text as the tickets carry it: DES with the key the app reads, in Base64. */
    public static String des(String clear) throws Exception {
        // DESKeySpec uses the first 8 key bytes and throws if there are fewer; the same 8 bytes
        // serve as the IV.
        byte[] k = MyToos.getDesPassword().getBytes("UTF-8");
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)),
                new IvParameterSpec(k, 0, 8));
        // NO_WRAP keeps the Base64 on one line: a 5-byte text pads to one 8-byte block, which
        // encodes to 12 characters.
        return android.util.Base64.encodeToString(c.doFinal(clear.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
    }

    /** A tag of these technologies, as Android hands it to the app. */
    public static Tag tag(byte[] id, int... techs) {
        Bundle[] extras = new Bundle[techs.length];
        // One empty Bundle is shared by every technology.
        Arrays.fill(extras, new Bundle());
        return Tag.createMockTag(id, techs, extras, 0L);
    }

    /** Lets the beeps play (Robolectric's player knows no sound it was not told of). */
    static void sound() {
        // Every data source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The Intent foreground dispatch delivers for a tag. */
    public static Intent discovered(Tag tag) {
        sound();
        // This is the Intent a resumed activity using foreground dispatch receives when a tag is
        // found.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** A phone with NFC switched on. */
    public static void nfcOn() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // All three are set: the feature flag, the hardware, and an enabled default adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** A MIFARE Classic tag. */
    public static Tag mifare(byte[] id) {
        // A tag offering only MIFARE Classic; ShadowMifareClassic supplies its blocks.
        return tag(id, TagTechnology.MIFARE_CLASSIC);
    }
}
