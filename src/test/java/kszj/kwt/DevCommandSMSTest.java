/*
 * Tests DevCommandSMS. The spinner picks a command and fills its default content; on submit the
 * screen either starts an SMS Intent or shows a refusal dialog.
 */
package kszj.kwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubRunner;

/** Device commands (DevCommandSMS, the menu entry tagged DEVICECOMMAND) sent as SMS. */
@RunWith(StubRunner.class)
public class DevCommandSMSTest {
    static DevCommandSMS open() {
        return Robolectric.buildActivity(DevCommandSMS.class).setup().get();
    }

    static void choose(DevCommandSMS a, int cmd) {
        ((Spinner) a.findViewById(R.id.cmdtype)).setSelection(cmd);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks submit, asserts that no SMS Intent was started, and returns the title of the refusal
     * dialog.
     */
    static String refusal(DevCommandSMS a) {
        a.findViewById(R.id.submit).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void sendsTheCommandBySms() {
        DevCommandSMS a = open();
        choose(a, 1);
        // Command 1 fills its default content.
        assertEquals("203.0.113.115.5111", ((EditText) a.findViewById(R.id.content)).getText().toString());
        ((EditText) a.findViewById(R.id.destno)).setText("13912345678");
        a.findViewById(R.id.submit).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13912345678", sms.getData().toString());
        // The body joins a fixed prefix, the command's code and the content with commas.
        assertEquals("W000000,012,203.0.113.115.5111", sms.getStringExtra("sms_body"));
    }

    @Test
    public void refusesEmptyCommandsNumbersAndSleepForVehicles() {
        DevCommandSMS a = open();
        // The checks run in order: empty content first, then a missing SIM number, then the sleep
        // command for a vehicle device.
        assertEquals("请输入命令内容", refusal(a));
        choose(a, 3);
        assertEquals("请输入设备SIM卡号", refusal(a));
        ((EditText) a.findViewById(R.id.destno)).setText("13912345678");
        choose(a, 4);
        assertEquals("车载设备不需要设置休眠时间", refusal(a));
        // Switching the device type with typebianxie lets the sleep command through with its
        // default content.
        a.findViewById(R.id.typebianxie).performClick();
        a.findViewById(R.id.submit).performClick();
        assertEquals("W000000,026,10", shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
    }
}
