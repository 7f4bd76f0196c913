/*
 * Tests the screens that hand a file to UploadFile: the web page's file browser (frm_openfile),
 * CamActivity, VideoActivity and MCamera. Each flow runs until the source activity records an
 * intent for UploadFile. upload then builds that screen, clicks the right button and waits for it
 * to finish, and stored checks that the stub FilesApi kept the file. The web test passes each
 * activity's result back up the chain in order, ending in the JavaScript call the WebView loads.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static kszj.kwt.FilesKit.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.FilesApi;
import stubserver.StubRunner;

/** Uploading from elsewhere: frm_openfile, CamActivity, MCamera and VideoActivity hand a file to UploadFile. */
@RunWith(StubRunner.class)
public class UploadFileTest {
    @Before
    public void login() throws Exception {
        FilesKit.login("zhangsan", "123456");
    }

    static <T extends Activity> T start(Class<T> c, Intent it) {
        // setClass points the intent at c, so callers supply only the extras.
        return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** Starts the UploadFile screen the activity started last, taps its button and waits until it is done. */
    static UploadFile upload(Activity from) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(UploadFile.class.getName(), it.getComponent().getClassName());
        UploadFile u = Robolectric.buildActivity(UploadFile.class, it).setup().get();
        // UploadFile.isImage on the file name decides which upload button the screen uses.
        u.findViewById(UploadFile.isImage(it.getStringExtra("filename")) ? R.id.uploadImagebutton : R.id.uploadfilebutton).performClick();
        // A finishing UploadFile marks the upload as done.
        until(u::isFinishing);
        return u;
    }

    static JSONObject stored(String name) throws Exception {
        for (JSONObject f : FilesKit.json(FilesApi.FILES)) {
            // Returns the first stored record with this fileName, or null.
            if (f.getString("fileName").equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void webPageUploadsAFileChosenInTheBrowser() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "监考安排.doc").toPath(), "监考安排".getBytes("UTF-8"));
        WebPages w = start(WebPages.class, new Intent().putExtra("appname", "上报").putExtra("url", "https://kuang.exam-portal.example/app?appid=9"));
        WebView wv = w.findViewById(R.id.webkitWebView1);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "kwt:upload");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent browse = shadowOf(w).getNextStartedActivity();
        frm_openfile f = Robolectric.buildActivity(frm_openfile.class, browse).setup().get();
        int i = 0;
        // Scans the browser's adapter until the file's entry; a missing file ends the loop with an
        // exception past the end.
        while (!"监考安排.doc".equals(f.ap.getItem(i).name)) {
            i++;
        }
        ((ListView) f.findViewById(R.id.of_lv)).performItemClick(null, i, i);
        // peek keeps this intent, because upload consumes it and it is needed again to return the
        // result to f.
        Intent sent = shadowOf(f).peekNextStartedActivity();
        UploadFile u = upload(f);
        assertTrue(stored("监考安排.doc") != null);

        // UploadFile's result goes back to the browser, which finishes; the browser's result then
        // goes to the web page, which loads a javascript: URL.
        shadowOf(f).receiveResult(sent, 0, shadowOf(u).getResultIntent());
        assertTrue(f.isFinishing());
        shadowOf(w).receiveResult(browse, 0, shadowOf(f).getResultIntent());
        until(() -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).startsWith("javascript:"));
        java.util.regex.Matcher js = java.util.regex.Pattern.compile("\\\\u([0-9a-f]{4})").matcher(shadowOf(wv).getLastLoadedUrl());
        StringBuffer call = new StringBuffer();
        while (js.find()) { // the page gets its arguments as JavaScript escapes
            js.appendReplacement(call, String.valueOf((char) Integer.parseInt(js.group(1), 16)));
        }
        assertEquals("javascript:upload('监考安排.doc','upload/监考安排.doc')", js.appendTail(call).toString());
    }

    @Test
    public void photoTakenWithTheCameraIsSentToAFriend() throws Exception {
        // Registers the test media provider under the "media" authority so the camera flow can
        // resolve its output Uri.
        Robolectric.setupContentProvider(FilesKit.Media.class, "media");
        CamActivity c = start(CamActivity.class, new Intent().putExtra("friendid", 1002));
        c.findViewById(R.id.cameraButton).performClick();
        Intent cam = shadowOf(c).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        File photo = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera writes nothing here, so a real 8 by 8 JPEG is written to the EXTRA_OUTPUT
        // path.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(c).receiveResult(cam, Activity.RESULT_OK, null);
        c.findViewById(R.id.picload).performClick();
        upload(c);
        // The friendid extra given to CamActivity ends up as the only id the file is shared with.
        assertEquals("[\"1002\"]", stored(photo.getName()).getJSONArray("sharedWith").toString());
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(b -> "kszj.kwt.location".equals(b.getAction())).reduce((a, b) -> b).get();
        assertEquals(11, told.getShortExtra("TStype", (short) 0));
        assertEquals(1002, told.getIntExtra("destid", 0));
    }

    @Test
    public void videoRecordedIsUploaded() throws Exception {
        ActivityController<VideoActivity> vc = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity v = vc.get();
        // Called directly with no holder because no real surface is created in the test.
        v.surfaceCreated(null);
        v.findViewById(R.id.start).performClick();
        v.findViewById(R.id.stop).performClick();
        // The recorder's output path is read by reflection, and bytes are written there because no
        // recording produces a file.
        String name = ((String) org.robolectric.util.ReflectionHelpers.getField(v, "filename"));
        Files.write(new File(name).toPath(), new byte[] {0, 0, 0, 24});
        v.findViewById(R.id.sure).performClick();
        upload(v);
        assertTrue(stored(new File(name).getName()) != null);
    }

    @Test
    public void refusesMissingFilesFailedRecordingsAndUploadsWithoutSession() throws Exception {
        MCamera m = start(MCamera.class, new Intent());
        m.findViewById(R.id.vidload).performClick();
        // MCamera with nothing recorded refuses to upload.
        untilToast("对不起录制失败请重新录像！");

        UploadFile u = start(UploadFile.class, new Intent().putExtra("filename", "/nowhere/a.txt"));
        u.findViewById(R.id.uploadfilebutton).performClick();
        untilToast("文件不存在！");

        File f = new File(Environment.getExternalStorageDirectory(), "a.txt");
        Files.write(f.toPath(), new byte[] {1});
        // An empty cookie list means no session, so the upload fails and the screen stays open.
        KWTApp.cookies = new java.util.ArrayList<>();
        u = start(UploadFile.class, new Intent().putExtra("filename", f.getPath()));
        u.findViewById(R.id.uploadfilebutton).performClick();
        untilToast("文件上传失败！未登录或登录已过期");
        assertTrue(!u.isFinishing());
    }
}
