/*
 * Tests the ticket check screen KCScan, reached as the third row of OfflineApps. Candidates come
 * in either as an encrypted QR text through Scanner.scan or as an ID card through onNewIntent with
 * a made-up tag. The IdCard shadow answers the card's commands from the static number, which
 * card() sets just before handing in the tag. A successful lookup starts
 * SearchResult_ZhunKaoZheng. shown() takes that intent so the test can start the screen itself and
 * hand its result back to KCScan.
 */
package com.zenretec.kaowu.zhunkaozheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.Zxing.Demo.Scanner;

import java.util.Arrays;

import kszj.kwt.FromStart;
import kszj.kwt.OfflineApps;
import kszj.kwt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
@Config(shadows = KCScanTest.IdCard.class)
public class KCScanTest {

    /** An ID card: answers SELECT of the number file and READ BINARY with its number. */
    @Implements(IsoDep.class)
    public static class IdCard extends ShadowIsoDep {
        /**
         * Static, so it is shared by every IsoDep shadow and kept between tests. card() sets it
         * before each tag.
         */
        static String number;

        @Override
        @Implementation
        protected byte[] transceive(byte[] apdu) {
            // Byte 1 of an APDU is the instruction. SELECT (0xA4) is answered with status 90 00
            // and no data.
            if (apdu[1] == (byte) 0xA4) {
                return new byte[] {(byte) 0x90, 0};
            }
            // Copies the number's bytes with two extra places. The last byte stays 0 from the
            // padding, so for "12" the reply is '1','2',0x90,0, and an empty number gives just 90
            // 00.
            byte[] n = Arrays.copyOf(number.getBytes(), number.length() + 2);
            n[n.length - 2] = (byte) 0x90;
            // Any instruction other than READ BINARY (0xB0) gets status 6D 00.
            return apdu[1] == (byte) 0xB0 ? n : new byte[] {0x6D, 0};
        }
    }

    private KCScan kc;

    @Before
    public void fromOfflineApps() {
        Scanner.nfcOn();
        Activity offline = FromStart.start(OfflineApps.class, new Intent());
        // Index 2 is the third row of the offline apps list, which opens KCScan.
        FromStart.tap((ListView) offline.findViewById(R.id.list), 2);
        kc = FromStart.next(offline);
    }

    private String info() {
        return ((TextView) kc.findViewById(R.id.info)).getText().toString();
    }

    private void scan(String text) throws Exception {
        kc.findViewById(R.id.scanstar).performClick();
        Scanner.scan(kc, text);
    }

    /** The candidate screen KCScan opens, once it has opened it. */
    private Intent shown() {
        // Uses peek so the intent is not consumed while waiting, and also checks its class, since
        // another screen may be started first.
        FromStart.until(() -> shadowOf(kc).peekNextStartedActivity() != null
                && shadowOf(kc).peekNextStartedActivity().getComponent().getClassName().equals(SearchResult_ZhunKaoZheng.class.getName()));
        // getNextStartedActivity removes the intent from the queue, so a later call sees only what
        // KCScan starts afterwards.
        return shadowOf(kc).getNextStartedActivity();
    }

    private void card(String number, int... techs) {
        IdCard.number = number;
        // Every card uses the same tag id. Only the techs and IdCard.number differ between cards.
        kc.onNewIntent(Scanner.discovered(Scanner.tag(new byte[] {1, 2, 3, 4}, techs)));
    }

    /** 考场审核: a ticket QR code finds the stored candidate online too; the check is recorded and listed. */
    @Test
    public void ticketCheckIsRecorded() throws Exception {
        // Four fields joined by '@': a number, a name, a code and an exam title, passed through
        // Scanner.des before scanning.
        scan(Scanner.des("000000000000000002@考生二@SF2015B@2015年下半年全省司法系统公开考试录用公务员"));
        Intent shown = shown();
        assertTrue(shown.getBooleanExtra("isnet", false));
        SearchResult_ZhunKaoZheng result = FromStart.start(SearchResult_ZhunKaoZheng.class, shown);
        assertEquals("姓名：考生二", ((TextView) result.findViewById(R.id.kaoshengname)).getText().toString());
        assertEquals(8, ((ListView) result.findViewById(R.id.list)).getAdapter().getCount());
        result.findViewById(R.id.allow).performClick();
        // The result screen's result is not delivered back automatically here, so it is passed to
        // KCScan by hand with the code set by the allow click.
        shadowOf(kc).receiveResult(shown, shadowOf(result).getResultCode(), null);
        assertEquals("操作成功！", info());

        kc.findViewById(R.id.history).performClick();
        KCHistory history = FromStart.next(kc);
        ListView lv = history.findViewById(R.id.list);
        // Taps the first history row before reading the views of its first child.
        FromStart.tap(lv, 0);
        assertEquals("姓名:考生二", ((TextView) lv.getChildAt(0).findViewById(R.id.childname)).getText().toString());
        assertEquals("通过", ((TextView) lv.getChildAt(0).findViewById(R.id.childname3)).getText().toString());
    }

    /** An ID card read by NFC finds the candidate in the stored candidate data. */
    @Test
    public void idCardFindsStoredCandidate() {
        card("000000000000000002", TagTechnology.ISO_DEP, TagTechnology.NFC_A);
        SearchResult_ZhunKaoZheng result = FromStart.start(SearchResult_ZhunKaoZheng.class, shown());
        ListView lv = result.findViewById(R.id.list);
        FromStart.tap(lv, 1);
        assertEquals("准考证号", ((TextView) lv.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        // The 18-digit card number appears on row 1 as the 13-character ticket number
        // "0000000000002".
        assertEquals("0000000000002", ((TextView) lv.getChildAt(1).findViewById(R.id.item_content)).getText().toString());
        result.findViewById(R.id.refuse).performClick();
        // After refuse, the stored candidate info is name, number and 0 joined by '@'.
        assertEquals("考生二@000000000000000002@0", kszj.tools.MyToos.getZKSInfo(kc));
    }

    /** Refused: a code that does not decrypt, a candidate the server lacks, unknown cards. */
    @Test
    public void refusals() throws Exception {
        // Plain text that Scanner.des did not produce is rejected with the illegal-data message.
        scan("not a ticket");
        assertEquals("扫描数据异常，非法数据!!", info());
        scan(Scanner.des("310101199001011234@王五@KS2015B@2015年下半年公务员录用考试"));
        FromStart.until(() -> "姓名与身份证号不符".equals(FromStart.toast()));
        scan(Scanner.des("310101199901019999@赵六@KS2015B@2015年下半年公务员录用考试"));
        FromStart.until(() -> "没有相关数据".equals(FromStart.toast()));

        card("000000000000000009", TagTechnology.ISO_DEP);
        assertEquals("没有该考生数据!!", info());
        // An empty number on a tag with NFC_A but no ISO_DEP also ends in the illegal-data
        // message.
        card("", TagTechnology.NFC_A);
        assertEquals("扫描数据异常，非法数据!!", info());
        // Nothing was taken from the started-activity queue in this test, so null proves none of
        // the five inputs opened a screen.
        assertEquals(null, shadowOf(kc).getNextStartedActivity());
    }
}
