/*
 * Tests the file screens that are reached only by their Intents: LocalFile's list of downloads,
 * UpLoad's list of the user's server files with its downloads, and ImgSelect's image picking,
 * together with the older DES file routines. Before each test FilesKit.login logs zhangsan in
 * against the stub server. localFiles fills the folder that LocalFile reads, and the round-trip
 * test uploads a file through UploadFile, downloads it with UpLoad, and checks that LocalFile
 * opens byte-for-byte what went up. Paging is five rows a page throughout.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubRunner;

/** The older screens nothing in the app starts (UpLoad, LocalFile, ImgSelect), opened by their Intents. */
@RunWith(StubRunner.class)
public class OlderFileScreensTest {
    @Before
    public void login() throws Exception {
        FilesKit.login("zhangsan", "123456");
    }

    /** Puts n downloaded files, 通知1.txt to 通知n.txt, in LocalFile's folder and opens LocalFile. */
    static LocalFile localFiles(int n) throws Exception {
        // PATH is a private static field, so it is read by reflection. Its value is fixed once for
        // the class, which is why every test writes into the same folder.
        File dir = new File((String) ReflectionHelpers.getStaticField(LocalFile.class, "PATH"));
        dir.mkdirs();
        for (int i = 1; i <= n; i++) {
            // Each file holds sixteen zero bytes. That is enough to list and open it, but it is
            // not something LocalFile can decrypt.
            Files.write(new File(dir, "通知" + i + ".txt").toPath(), new byte[16]);
        }
        // Building LocalFile only after the files are written lets its first listing include all n
        // of them.
        return Robolectric.buildActivity(LocalFile.class).setup().get();
    }

    @Test
    public void localFileListsDownloadsFiveAPageAndOpensOne() throws Exception {
        // Seven files fill page one with 5 rows and page two with 2, shown as "1/2".
        LocalFile a = localFiles(7);
        ListView lv = a.findViewById(R.id.filelist);
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("1/2", ((TextView) a.findViewById(R.id.nowpage)).getText().toString());
        a.findViewById(R.id.nextpage).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        // The name is read before the tap so that the opened copy can be matched to it.
        String name = ((HashMap<?, ?>) lv.getAdapter().getItem(1)).get("filename").toString();
        // The click opens an option dialog for row 1; its item 0 opens the file.
        lv.performItemClick(null, 1, 1);
        // Item 0 opens the file, which is first decrypted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("解密失败", FromStart.toast()); // sixteen zero bytes are no file this key encrypted
        // Even after the decryption message, the screen starts a VIEW Intent. Its data file
        // carries the "d_" prefix before the original name, and the .txt name gives the text/plain
        // type.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("d_" + name, new File(view.getData().getPath()).getName());
    }

    /** LocalFile's page buttons turn from the page shown (last page, then previous); a deletion keeps the pages. */
    @Test
    public void localFilePagesFromThePageShown() throws Exception {
        // Twelve files make three pages of 5, 5 and 2. endpage shows page 3, and lastpage then
        // steps back to page 2, giving "2/3".
        LocalFile a = localFiles(12);
        TextView page = a.findViewById(R.id.nowpage);
        a.findViewById(R.id.endpage).performClick();
        a.findViewById(R.id.lastpage).performClick();
        assertEquals("2/3", page.getText().toString());
        ListView lv = a.findViewById(R.id.filelist);
        lv.performItemClick(null, 0, 0);
        // Item 2 of the option dialog asks to delete, and answer confirms with the positive
        // button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        FromStart.answer(null); // 确定删除此文件吗？
        // Eleven files still make three pages, so the page shown stays at 2 and still holds 5
        // rows.
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("2/3", page.getText().toString());
    }

    /** Opened to fetch its list first (update 1), UpLoad shows the user's files five a page. */
    @Test
    public void upLoadOpenedToRefreshShowsTheUsersFiles() throws Exception {
        // The "update" extra of 1 makes UpLoad fetch the user's list as it opens. The list is
        // filled by the end of setup, so nothing is polled.
        UpLoad a = Robolectric.buildActivity(UpLoad.class, new Intent().putExtra("update", 1)).setup().get();
        ListView lv = a.findViewById(R.id.filelist);
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("考务通知01.txt", ((HashMap<?, ?>) lv.getAdapter().getItem(0)).get("filename"));
    }

    @Test
    public void upLoadDownloadsFilesThatLocalFileOpensAsTheyWere() throws Exception {
        // LocalFile keeps the folder of the test that loaded it first: download there, that test's files set aside
        File dir = new File((String) ReflectionHelpers.getStaticField(LocalFile.class, "PATH"));
        // External storage is moved up two levels from LocalFile's folder. The downloads then land
        // in that same folder, which is set aside empty by the rename below, so LocalFile later
        // lists only what this test downloads.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        dir.renameTo(new File(dir.getParentFile(), "MyDownload.old"));
        File big = new File(Environment.getExternalStorageDirectory(), "考务手册全文.txt");
        // Four hundred copies of one line make a file several kilobytes long, and the round trip
        // checks it whole.
        Files.write(big.toPath(), "第1号考务通知：请各考点按时完成准备工作。\n".repeat(400).getBytes("UTF-8"));
        // UploadFile sends the big file, and the screen finishing marks the upload as done.
        UploadFile u = UploadFileTest.start(UploadFile.class, new Intent().putExtra("filename", big.getPath()));
        u.findViewById(R.id.uploadfilebutton).performClick();
        until(u::isFinishing);
        UpLoad a = Robolectric.buildActivity(UpLoad.class).setup().get();
        // UpLoad shows its list spinner and the encryption spinner from threads of their own,
        // which Robolectric cannot draw; their failures must not end the run through MyActivity.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // Pressing download shows the server list. The until waits for a full first page of 5
        // rows.
        a.findViewById(R.id.download).performClick();
        ListView lv = a.findViewById(R.id.filelist);
        until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5);
        assertEquals("考务通知01.txt", ((HashMap<?, ?>) lv.getAdapter().getItem(0)).get("filename"));
        for (int page : new int[] {R.id.firstpage, R.id.endpage}) { // 考务通知01.txt first, the upload last
            a.findViewById(page).performClick();
            // firstpage then row 0 picks the first file on the server; endpage then the last row
            // picks the uploaded file.
            lv.performItemClick(null, page == R.id.firstpage ? 0 : lv.getAdapter().getCount() - 1, 0);
            int shown = ShadowDialog.getShownDialogs().size();
            // The neutral button of the file's dialog starts the download.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
            // the progress, the encryption spinner (from its own thread, so maybe last) and 文件下载成功！
            until(() -> ShadowDialog.getShownDialogs().size() == shown + 3);
        }
        LocalFile l = Robolectric.buildActivity(LocalFile.class).setup().get();
        ListView files = l.findViewById(R.id.filelist);
        // Only the two files downloaded above are in the renamed-away folder, so rows 0 and 1 are
        // exactly those two.
        for (int i = 0; i < 2; i++) {
            files.performItemClick(null, i, i);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // The big file must come back exactly as uploaded. The other is expected to hold the
            // notice line without its trailing newline.
            boolean isBig = big.getName().equals(((HashMap<?, ?>) files.getAdapter().getItem(i)).get("filename"));
            assertArrayEquals(isBig ? Files.readAllBytes(big.toPath()) : "第1号考务通知：请各考点按时完成准备工作。".getBytes("UTF-8"),
                    Files.readAllBytes(new File(shadowOf(l).getNextStartedActivity().getData().getPath()).toPath()));
        }
    }

    @Test
    public void theOlderDesRoutinesReadBackWhatTheyWrote() throws Exception {
        File dir = Files.createTempDirectory("des").toFile();
        byte[] data = new byte[1500]; // a whole block of 1024 and part of another
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File plain = new File(dir, "a.txt"), enc = new File(dir, "a.enc"), dec = new File(dir, "b.txt");
        Files.write(plain.toPath(), data);
        // Both routines take the same third argument. The test requires that decrypting with it
        // returns the original 1500 bytes.
        assertTrue(kszj.tools.DecryptFile.enoldCrByteFile(plain.getPath(), enc.getPath(), "zhangsan"));
        assertTrue(kszj.tools.DecryptFile.deoldCrByteFile(enc.getPath(), dec.getPath(), "zhangsan"));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void imgSelectUploadsThePickedImage() throws Exception {
        File img = new File(Environment.getExternalStorageDirectory(), "考场.png");
        // Only the name and the upload matter here; the bytes are never decoded.
        Files.write(img.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // FilesKit.Media answers the "media" authority with this path. The content URI delivered
        // below therefore resolves to the real file.
        FilesKit.Media.path = img.getPath();
        Robolectric.setupContentProvider(FilesKit.Media.class, "media");
        ImgSelect a = Robolectric.buildActivity(ImgSelect.class).setup().get();
        a.findViewById(R.id.imgSelectButton).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult delivers the picked URI as if the system picker had returned it for the
        // GET_CONTENT request.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        a.findViewById(R.id.picload).performClick();
        // UploadFileTest.upload carries on from the UploadFile screen that picload started and
        // completes the upload.
        UploadFile u = UploadFileTest.upload(a);
        assertEquals(img.getName(), ((TextView) u.findViewById(R.id.imagename)).getText().toString());
        // The stub server must now hold a file under the picked image's name.
        assertTrue(UploadFileTest.stored("考场.png") != null);
    }
}
