package kszj.kwt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import kszj.tools.MyToos;

/** What the file and push tests share: a logged-in user, waiting for loads, action sheets. */
final class FilesKit {
    private FilesKit() {
    }

    /** Logs in as Login.Userinforpost does and keeps what it keeps (cookies, statics, prefs). */
    static void login(String user, String pwd) throws Exception {
        DefaultHttpClient c = MyToos.getNewHttpClient();
        JSONObject u = new JSONObject(EntityUtils.toString(c.execute(new HttpPost(
                "https://kuang.scpta.gov.cn/api/login?perform=true&username=" + user + "&password=" + pwd))
                .getEntity())).getJSONObject("result");
        KWTApp.cookies = c.getCookieStore().getCookies();
        Login.userid = u.getString("userid");
        Login.yourname = user;
        Login.sessionKey = u.getString("sessionkey");
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(MyToos.USERFILENAME, 0).edit();
        e.putString("login_userid", Login.userid).putString("login_username", user).putString("shortname", u.getString("name"))
                .putString("mobile", u.getString("mobile")).putString("sessionKey", Login.sessionKey)
                .putString("sessiontoken", u.getString("sessiontoken")).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The media provider as far as the screens ask it: the picked image's path (ImgSelect), and
     * the scan a camera Intent's file Uri goes through, which gives the Uri back.
     */
    public static class Media extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {1, path});
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The stand-ins' JSON objects (another class loader's org.json) as this loader's. */
    static java.util.List<JSONObject> json(java.util.Collection<?> items) throws Exception {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        for (Object o : items.toArray()) {
            l.add(new JSONObject(String.valueOf(o)));
        }
        return l;
    }

    /** Runs the main looper until the condition holds (the screens load on background threads). */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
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

    static void untilToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the row with this text in the action sheet shown last (customerdialog.Tools). */
    static void sheet(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup items = d.findViewById(R.id.dialog_item_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView t = items.getChildAt(i).findViewById(R.id.popup_text);
            if (label.equals(t.getText().toString())) {
                items.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no sheet row " + label);
    }
}
