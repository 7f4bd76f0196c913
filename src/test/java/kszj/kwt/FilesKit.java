/*
 * Helpers shared by the file and push tests. login performs a real login against the stub server
 * and keeps the cookies, statics and preferences the app reads. Media is a content provider that
 * answers only the media queries those screens make. json and untilToast turn the server's records
 * and the app's toasts into values this class loader can assert on.
 */
package kszj.kwt;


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

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import kszj.tools.MyToos;

/** What the file and push tests share: a logged-in user, the media provider, the stand-ins' JSON. */
final class FilesKit {
    /**
     * Private constructor: the class holds only static helpers.
     */
    private FilesKit() {
    }

    /** Logs in as Login.Userinforpost does and keeps what it keeps (cookies, statics, prefs). */
    static void login(String user, String pwd) throws Exception {
        // Fetches the login result, stores the client's cookies in KWTApp, and sets Login's
        // statics before writing the same values into the user preferences.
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
        // External storage is reported as mounted so the file screens can write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The media provider as far as the screens ask it: the picked image's path (ImgSelect), and
     * the scan a camera Intent's file Uri goes through, which gives the Uri back.
     */
    public static class Media extends ContentProvider {
        /**
         * Set by a test before a screen picks an image; null if never set.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Whatever uri or selection is passed, the cursor holds one row with id 1 and the
            // path.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {1, path});
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // arg is taken as a file path, and its file Uri comes back under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // Writes are ignored: insert returns null, and delete and update report zero rows.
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
        // Each item goes through its string form because its class comes from another class
        // loader; toArray iterates over a copy of the collection.
        for (Object o : items.toArray()) {
            l.add(new JSONObject(String.valueOf(o)));
        }
        return l;
    }

    static void untilToast(String text) {
        // Waits until the latest toast equals text; text must not be null.
        FromStart.until(() -> text.equals(FromStart.toast()));
    }
}
