/*
 * Tests the files tab (UpLoad2) as each test user sees it, with every request served by the stub
 * FilesApi. The helpers unwrap the XListView adapter to count and find file rows, and tapFile
 * clicks a row with the header offset added. Each test opens a row's action sheet and picks an
 * option, then feeds started intents their results through shadowOf. Expected totals are computed
 * from FilesApi.FILES so they follow the stub data.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.sheet;
import static kszj.kwt.FromStart.until;
import static kszj.kwt.FilesKit.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.zenretec.communication.FriendSearchAndSend;
import com.zenretec.list.custom.XListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.FilesApi;
import stubserver.StubRunner;

/** The files tab (UpLoad2), opened as MainActivity's tab opens it. */
@RunWith(StubRunner.class)
public class UpLoad2Test {
    @Before
    public void login() throws Exception {
        // Every test starts as the same user (id 1001 in ownFiles); tests that need another user
        // log in again.
        FilesKit.login("zhangsan", "123456");
    }

    static UpLoad2 open() {
        // Built with an explicit intent, as the tab host starts it.
        UpLoad2 a = Robolectric.buildActivity(UpLoad2.class, new Intent(RuntimeEnvironment.getApplication(), UpLoad2.class)).setup().get();
        until(() -> rows(a) > 0);
        return a;
    }

    static XListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    static ListAdapter files(Activity a) {
        ListAdapter ad = list(a).getAdapter();
        // XListView wraps its adapter in a HeaderViewListAdapter that adds header and footer rows;
        // the wrapped adapter holds only the files. Returns null when no adapter is set.
        return ad == null ? null : ((HeaderViewListAdapter) ad).getWrappedAdapter();
    }

    /** The file rows shown (header and footer rows left out); -1 with no adapter. */
    static int rows(Activity a) {
        // -1 (no adapter yet) is kept apart from 0 (an empty list), so until(rows > 0) waits for
        // the load.
        return files(a) == null ? -1 : files(a).getCount();
    }

    /** The row of this file, or -1. */
    static int row(Activity a, String name) {
        for (int i = 0; i < rows(a); i++) {
            // Each item is a HashMap whose "filename" entry names the file.
            if (name.equals(((HashMap<?, ?>) files(a).getItem(i)).get("filename"))) {
                return i;
            }
        }
        return -1;
    }

    static void tapFile(Activity a, String name) {
        int i = row(a, name);
        assertTrue("no row " + name, i >= 0);
        // The ListView position includes the header rows while the id passed is the bare index:
        // file row 3 with one header row is clicked at position 4 with id 3.
        list(a).performItemClick(null, i + list(a).getHeaderViewsCount(), i);
    }

    static int ownFiles(String userid) throws Exception {
        int n = 0;
        for (JSONObject f : FilesKit.json(FilesApi.FILES)) {
            // String.valueOf lets createUser match "1001" whether the stub stores it as a number
            // or as a string.
            n += String.valueOf(f.get("createUser")).equals(userid) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void listsOwnAndReceivedFilesAndFilters() throws Exception {
        UpLoad2 a = open();
        assertEquals(20, rows(a));
        ((android.view.View) ReflectionHelpers.getField(a, "foot")).performClick();
        int mine = ownFiles("1001");
        // After the footer loads further pages, the list shows every file this user created.
        until(() -> rows(a) == mine);

        a.findViewById(R.id.receivelist).performClick();
        // Switching to received files is checked by two known names rather than a count.
        until(() -> row(a, "巡考记录.txt") >= 0 && row(a, "试卷清点表.xls") >= 0);

        ((EditText) a.findViewById(R.id.searchwordsfield)).setText("清点");
        a.findViewById(R.id.searchbarbt).performClick();
        assertEquals(1, rows(a));
        ((EditText) a.findViewById(R.id.searchwordsfield)).setText("没有这个");
        a.findViewById(R.id.searchbarbt).performClick();
        // With no match, no adapter is left on the list, so files returns null instead of an empty
        // adapter.
        assertNull(files(a));
    }

    @Test
    public void emptyReceivedListSaysSo() throws Exception {
        FilesKit.login("wangwu", "111111");
        // Built without an explicit intent; this user has no received files, so only the toast is
        // expected.
        UpLoad2 a = Robolectric.buildActivity(UpLoad2.class).setup().get();
        until(() -> rows(a) > 0);
        a.findViewById(R.id.receivelist).performClick();
        untilToast("没有数据");
    }

    @Test
    public void uploadsAPictureFromTheAlbum() throws Exception {
        UpLoad2 a = open();
        a.findViewById(R.id.up_load).performClick();
        sheet("相册选取");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The picked image comes back as a file Uri, and the activity then asks for a crop.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 150 by 150 bitmap in "data", which starts the upload.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        untilToast("文件上传成功！");
        until(() -> {
            try {
                // The list reloads its first page, so it shows min(20, own files) rows with the
                // new upload counted, and the newest row's name ends in _img.jpg.
                return rows(a) == Math.min(20, ownFiles("1001"))
                        && ((HashMap<?, ?>) files(a).getItem(0)).get("filename").toString().endsWith("_img.jpg");
            } catch (Exception e) {
                // ownFiles throws a checked exception, which the until lambda cannot, so it is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void viewsAndDownloadsFiles() throws Exception {
        UpLoad2 a = open();
        tapFile(a, "考务通知21.txt");
        sheet("下载");
        File got = new File(Environment.getExternalStorageDirectory(), "KWT/MyDownload/考务通知21.txt");
        // Download success is shown in an alert dialog, not a toast, so the dialog message is
        // polled.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "文件下载成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The file is saved under KWT/MyDownload and read back as UTF-8 to compare its content.
        assertEquals("第21号考务通知：请各考点按时完成准备工作。", new String(Files.readAllBytes(got.toPath()), "UTF-8"));

        tapFile(a, "考点照片.png");
        sheet("查看");
        // peek leaves the intent in place, so the next line still receives it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertTrue(new File(view.getData().getPath()).length() > 0);
    }

    @Test
    public void refusesTypesItCannotOpenOrMustNotDownload() {
        UpLoad2 a = open();
        tapFile(a, "考务手册.pdf");
        sheet("查看");
        untilToast("不支持此格式的文件下载！");
        // Toasts are cleared so the second untilToast cannot match the first refusal.
        org.robolectric.shadows.ShadowToast.reset();
        tapFile(a, "setup.exe");
        sheet("下载");
        untilToast("不支持此格式的文件下载！");
        // Neither refused action starts an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void forwardsAFileToFriends() throws Exception {
        UpLoad2 a = open();
        tapFile(a, "考务通知20.txt");
        sheet("转发");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FriendSearchAndSend.class.getName(), pick.getComponent().getClassName());
        // The file id from the forward intent is handed back in the result along with the chosen
        // friend and file name.
        int id = pick.getIntExtra("fileid", -1);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("friendsid", "1002")
                .putExtra("filename", "考务通知20.txt").putExtra("fileid", id));
        // The stub SMS log records the notice text sent to the friend.
        until(() -> FilesApi.SMS.toString().contains("张三给您发送了文件考务通知20.txt！"));

        FilesKit.login("lisi", "654321");
        UpLoad2 b = Robolectric.buildActivity(UpLoad2.class).setup().get();
        until(() -> rows(b) > 0);
        b.findViewById(R.id.receivelist).performClick();
        // The forwarded file must appear in the recipient's received list.
        until(() -> row(b, "考务通知20.txt") >= 0);
    }
}
