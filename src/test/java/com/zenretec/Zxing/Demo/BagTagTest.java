/*
 * Tests the exam paper-bag NFC flow on a shadowed MIFARE Classic tag whose blocks the tests read
 * and write directly. Beam is opened once per stage, scantype 1 to 4, and handed the tag through a
 * new intent. Each stage stamps its own sector and posts to the stub API. At the last stage it
 * shows all stage times read back from the tag. SheBaoScan reads the same tag and must accept a
 * bag code and refuse anything else.
 */
package com.zenretec.Zxing.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.widget.TextView;

import com.zenretec.kaowu.zhunkaozheng.SheBaoScan;

import java.util.Random;

import kszj.kwt.FromStart;
import kszj.kwt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.ShijuanApi;
import stubserver.StubRunner;
import stubshadow.ShadowMifareClassic;

@RunWith(StubRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class BagTagTest {

    /**
     * The last id byte is random, so the tag id varies between test instances.
     */
    private final Tag tag = Scanner.mifare(new byte[] {9, 8, 7, (byte) new Random().nextInt(256)});

    @Before
    public void nfcOn() {
        // Every test needs NFC enabled and a logged-in user id in the userinfomation preferences
        // before any activity starts.
        Scanner.nfcOn();
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfomation", Context.MODE_PRIVATE).edit()
                .putString("login_userid", "1001").commit();
    }

    /** A paper-bag tag whose code (sector 4) is all digits, as the bags carry it. */
    private void bagCode() {
        Random r = new Random();
        // Blocks 16 and 17 are the first two blocks of sector 4. Each byte packs two random
        // decimal digits, one per nibble: 3 and 7 give 0x37. So the 32 bytes read in hex as 64
        // digits.
        for (int b = 16; b < 18; b++) {
            for (int i = 0; i < 16; i++) {
                ShadowMifareClassic.blocks(tag)[b][i] = (byte) (r.nextInt(10) << 4 | r.nextInt(10));
            }
        }
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Beam stamps each stage into its sector and posts it; the last stage reads all back; SheBaoScan reads the tag. */
    @Test
    public void stagesAreWrittenAndReadBack() {
        bagCode();
        Beam beam = null;
        for (int stage = 1; stage <= 4; stage++) {
            // setup brings the activity to resumed before the tag arrives, as it would be when a
            // real tag is held to the phone.
            ActivityController<Beam> c = Robolectric.buildActivity(Beam.class, new Intent().putExtra("scantype", stage)).setup();
            beam = c.get();
            c.newIntent(Scanner.discovered(tag));
            // A copy that never changes, for the lambda, because beam is reassigned on each pass.
            Beam b = beam;
            FromStart.until(() -> text(b, R.id.promt).contains("上传成功"));
            // Stage n's stamp starts at block (n+4)*4: stage 1 at block 20 (sector 5), stage 4 at
            // block 32 (sector 8). Its first byte must be the character '1'.
            assertEquals('1', ShadowMifareClassic.blocks(tag)[(stage + 4) * 4][0]);
        }
        String shown = text(beam, R.id.promt);
        // The final prompt lists the four stage times in order, each beginning with a 20xx year.
        assertTrue(shown, shown.matches("(?s).*开袋时间：20\\d\\d-.*清点时间：20\\d\\d-.*封袋时间：20\\d\\d-.*阅卷场开袋时间：20\\d\\d-.*"));
        java.util.List<?> scans = ShijuanApi.SCANS;
        // Takes the digits of the code field from the last posted scan, then counts that code
        // across all posts. The pieces from split minus one is the number of matches, which must
        // be 4, one per stage.
        String code = scans.get(scans.size() - 1).toString().replaceAll(".*\"code\":\"(\\d+)\".*", "$1");
        int posted = scans.toString().split(code, -1).length - 1;
        assertEquals(4, posted);

        SheBaoScan shebao = Robolectric.buildActivity(SheBaoScan.class).setup().get();
        shebao.onNewIntent(Scanner.discovered(tag));
        // An empty result line is what SheBaoScan shows for a valid bag tag.
        assertEquals("", text(shebao, R.id.TextView01));
    }

    /** The last stage of a bag whose middle stages were never scanned is still stamped and posted; their times show blank. */
    @Test
    public void lastStageAfterSkippedStages() {
        bagCode();
        ActivityController<Beam> open = Robolectric.buildActivity(Beam.class, new Intent().putExtra("scantype", 1)).setup();
        // Only stage 1 runs before stage 4; stages 2 and 3 are skipped.
        open.newIntent(Scanner.discovered(tag));
        FromStart.until(() -> text(open.get(), R.id.promt).contains("上传成功"));
        ActivityController<Beam> last = Robolectric.buildActivity(Beam.class, new Intent().putExtra("scantype", 4)).setup();
        last.newIntent(Scanner.discovered(tag));
        String shown = text(last.get(), R.id.promt);
        // Read before the upload finishes: the skipped stages have empty times, so their labels
        // sit next to each other.
        assertTrue(shown, shown.matches("(?s).*开袋时间：20\\d\\d-.*清点时间：封袋时间：阅卷场开袋时间：20\\d\\d-.*"));
        FromStart.until(() -> text(last.get(), R.id.promt).contains("上传成功"));
    }

    /** A tag that holds no bag code is refused, and Beam does not stamp it. */
    @Test
    public void otherTagIsRefused() {
        // 0xAB has nibbles A and B, which are not decimal digits, so the tag carries no bag code;
        // bagCode is not called here.
        ShadowMifareClassic.blocks(tag)[16][0] = (byte) 0xAB;
        SheBaoScan shebao = Robolectric.buildActivity(SheBaoScan.class).setup().get();
        shebao.onNewIntent(Scanner.discovered(tag));
        assertEquals("不符合考试标签内容格式", text(shebao, R.id.TextView01).trim());

        ActivityController<Beam> c = Robolectric.buildActivity(Beam.class, new Intent().putExtra("scantype", 1)).setup();
        c.newIntent(Scanner.discovered(tag));
        String shown = text(c.get(), R.id.promt);
        assertTrue(shown, shown.endsWith("读取失败"));
        // Block 20, where stage 1 would stamp, must still hold 0.
        assertEquals(0, ShadowMifareClassic.blocks(tag)[20][0]);
    }
}
