/*
 * Drives the paper-inventory screen (ShiJuanScan) through its stages. stage() opens the
 * type-select screen, runs the upload service that screen started and clicks a stage row to reach
 * ShiJuanScan. Codes then come in three ways: scanned through Scanner, typed through the input
 * dialog by type(), or handed in on an NFC tag. Uploads happen only when upload() fires the
 * scheduled alarm by hand. upload() then waits until the count line shows the expected text, so
 * each test alternates queueing a code and calling upload().
 */
package com.zenretec.kaowu.shijuanmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.Zxing.Demo.Scanner;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import kszj.kwt.FromStart;
import kszj.kwt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ShijuanApi;
import stubserver.StubRunner;
import stubshadow.ShadowMifareClassic;

@RunWith(StubRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class ShiJuanScanTest {

    /**
     * Random six-digit code, zero-padded by %06d, so 42 becomes "000042". It is shared by every
     * test in the class and is typed as a bag or box code.
     */
    private static final String SIX = String.format("%06d", new Random().nextInt(1000000));

    /** Opens 试卷清点 from the menu, runs the upload service it starts and picks a stage row. */
    private static ShiJuanScan stage(int row) {
        ShiJuantypeSelect select = Scanner.open("SJ_TagMng");
        // Builds the service from the intent the select screen started and starts it with flags 0
        // and start id 1. This happens before the stage row is clicked, so the service is running
        // when codes are queued.
        Robolectric.buildService(ShiJuanUploadService.class, shadowOf(select).getNextStartedService()).create().startCommand(0, 1);
        select.findViewById(row).performClick();
        return FromStart.next(select);
    }

    private static String shown(ShiJuanScan s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Fires the upload alarm until the screen counts this many uploads. */
    private static void upload(ShiJuanScan s, String counted) throws Exception {
        // Runs pending main-looper work first, so an alarm the screen has just asked for is
        // already scheduled when AlarmManager is checked.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        FromStart.until(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        // Scheduled alarms do not fire on their own here, so the intent saved in the alarm's
        // PendingIntent is sent as a broadcast to trigger one upload round.
        s.sendBroadcast(shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent());
        // Matches on the ending of the totalcount text, so callers pass only its tail, such as
        // "上传成功:1".
        FromStart.until(() -> shown(s, R.id.totalcount).endsWith(counted));
    }

    private static void type(ShiJuanScan s, String code) {
        s.findViewById(R.id.inputscan).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 试卷箱扫描: a scanned and a typed box code are queued, uploaded and logged. */
    @Test
    public void boxCodesAreUploadedAndLogged() throws Exception {
        ShiJuanScan s = stage(R.id.shijuanxiang);
        // A 32-character code: 12 digits from the clock (nanoTime 1234 gives "000000001234"), then
        // two fixed parts of 8 and 12 characters. The clock part makes the code differ from run to
        // run.
        String box = String.format("%012d", System.nanoTime() % 1000000000000L) + "12150900" + "110001000102";
        Scanner.scan(s, box);
        assertTrue(shown(s, R.id.TextView01).contains("总袋数:2"));
        upload(s, "总箱数:1   上传成功:1");
        type(s, SIX);
        upload(s, "总箱数:2   上传成功:2");
        // Checks the scanned code reached the upload data as a JSON "code" field, quoted exactly.
        assertTrue(ShijuanApi.SCANS.toString().contains("\"code\":\"" + box + "\""));

        s.findViewById(R.id.actionbt).performClick();
        FromStart.sheet("查看日志");
        // The "查看日志" entry of the action sheet opens the log screen. Its list adapter appears only
        // later, hence the wait before counting rows.
        ShijuanLog log = FromStart.next(s);
        FromStart.until(() -> ((ListView) log.findViewById(R.id.list)).getAdapter() != null);
        assertTrue(((TextView) log.findViewById(R.id.resultcount)).getText().toString().endsWith("上传成功:2"));
        assertEquals(2, ((ListView) log.findViewById(R.id.list)).getAdapter().getCount());
    }

    /** Not a paper tag: refused; a bag code the server already has: refused with its reason. */
    @Test
    public void refusals() throws Exception {
        ShiJuanScan s = stage(R.id.shijuandai_kaidai);
        Scanner.scan(s, "12345");
        // "12345" is not accepted as a paper tag and only raises this toast.
        assertEquals("非专用标签请重新扫描！", FromStart.toast());
        type(s, SIX);
        upload(s, "上传成功:1");

        s.findViewById(R.id.actionbt).performClick();
        // Clears the local scan data and confirms the dialog, so the same SIX can be queued again
        // and sent a second time.
        FromStart.sheet("清除扫描数据");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(s, SIX);
        upload(s, "上传成功:1");
        // The second upload of the same code is reported with the refusal text as the start of
        // TextView01.
        FromStart.until(() -> shown(s, R.id.TextView01).startsWith("试卷袋开袋：编号:" + SIX + "上传失败该标签已于"));
    }

    /** 封袋 with NFC: the bag tag handed in gets the sealing time written into sector 6. */
    @Test
    public void nfcBagTagGetsTheStage() {
        // NFC must be switched on before the screen is created by stage().
        Scanner.nfcOn();
        ShiJuanScan s = stage(R.id.shijuandai_fengdai);
        Tag tag = Scanner.mifare(new byte[] {5, 6, 7, 8});
        for (int i = 0; i < 32; i++) {
            // Fills blocks 16 and 17, the first two blocks of sector 4 at four blocks a sector,
            // with byte values from i%10*0x11. For example, i=3 gives 0x33 and i=12 gives 0x22.
            ShadowMifareClassic.blocks(tag)[16 + i / 16][i % 16] = (byte) (i % 10 * 0x11);
        }
        long before = System.currentTimeMillis();
        s.onNewIntent(Scanner.discovered(tag));
        // Block 24 is the first block of sector 6, read back as UTF-8 text.
        String stamp = new String(ShadowMifareClassic.blocks(tag)[24], StandardCharsets.UTF_8);
        // The first 13 characters must parse as a millisecond time no earlier than just before the
        // tag was handed in.
        assertTrue(stamp, Long.parseLong(stamp.substring(0, 13)) >= before);
        assertTrue(shown(s, R.id.TextView01).startsWith("封袋时间："));
    }
}
