/*
 * Tests MyDialog through its dialogtype extra: friend and location requests, notices, and the
 * forced logout. The answer to a request is sent as a broadcast, which lastBroadcast reads from
 * the application's recorded broadcasts. Also checks that the screens no other screen starts are
 * declared in the manifest and work from their Intent alone: Tip, XiaoMenTong and three plain
 * screens.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavel.xmt.XiaoMenTong;
import com.zenretec.emergency.EmergencyList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

/** MyDialog's types, and the screens that open only from their Intent. */
@RunWith(StubRunner.class)
public class DialogsTest {

    static MyDialog dialogOf(int type, String title) {
        // The "from" extra is the requester's id, which the answer returns as destid.
        return start(MyDialog.class, new Intent().putExtra("dialogtype", type).putExtra("title", title).putExtra("from", 1002));
    }

    static Button button(Activity a, int id) {
        return a.findViewById(id);
    }

    static Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void friendAndLocationRequestsSendTheAnswerToTheService() {
        MyDialog d = dialogOf(0, "李四请求加您为好友");
        assertEquals("同意", button(d, R.id.dialogsure).getText().toString());
        button(d, R.id.dialogsure).performClick();
        Intent it = lastBroadcast();
        assertEquals("kszj.kwt.location", it.getAction());
        // Accepting a type 0 request broadcasts the location action with TStype 7, destid 1002 and
        // isaggress true.
        assertEquals(7, it.getShortExtra("TStype", (short) 0));
        assertEquals(1002, it.getIntExtra("destid", 0));
        assertTrue(it.getBooleanExtra("isaggress", false));
        d = dialogOf(0, "李四请求加您为好友");
        // Back on a friend request counts as a refusal: it broadcasts isaggress false and closes
        // the dialog.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(false, lastBroadcast().getBooleanExtra("isaggress", true));
        assertTrue(d.isFinishing());
        d = dialogOf(4, "李四请求查看您的位置");
        button(d, R.id.dialogcancle).performClick();
        it = lastBroadcast();
        assertEquals(13, it.getShortExtra("TStype", (short) 0));
        // A type 4 refusal sends TStype 13 and carries isaggress as an int 0, not as the boolean
        // that type 0 uses.
        assertEquals(0, it.getIntExtra("isaggress", -1));
        assertEquals(1002, it.getIntExtra("destid", 0));
    }

    @Test
    public void noticesCloseOrOpenTheEmergencyList() {
        MyDialog d = dialogOf(2, "李四拒绝了您的请求");
        button(d, R.id.dialogsure).performClick();
        assertTrue(d.isFinishing());
        // A type 3 notice whose title is an emergency notice offers "查看", and confirming it opens
        // EmergencyList; with an ordinary title, confirming only closes.
        d = dialogOf(3, "省考试院发送紧急通知：考点停电");
        assertEquals("省考试院发送紧急通知：考点停电", ((TextView) d.findViewById(R.id.dialogtitle)).getText().toString());
        assertEquals("查看", button(d, R.id.dialogsure).getText().toString());
        button(d, R.id.dialogsure).performClick();
        assertEquals(EmergencyList.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d = dialogOf(3, "明天考试");
        button(d, R.id.dialogsure).performClick();
        assertNull(shadowOf(d).getNextStartedActivity());
        assertTrue(d.isFinishing());
    }

    @Test
    public void loggedInElsewhereOffersOnlyConfirmWhichExitsThroughTheMainScreen() {
        MyDialog d = dialogOf(5, "您的账户已在另一处登录，您已被迫下线！");
        // Type 5 hides cancel, so confirm is the only way out.
        assertEquals(View.GONE, button(d, R.id.dialogcancle).getVisibility());
        button(d, R.id.dialogsure).performClick();
        Intent main = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Confirming returns to MainActivity with CLEAR_TOP and finishflag -1, and also broadcasts
        // Maintype 14 on the mainfriend action.
        assertEquals(-1, main.getIntExtra("finishflag", 0));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "kszj.kwt.mainfriend".equals(i.getAction())
                && i.getShortExtra("Maintype", (short) 0) == 14));
    }

    @Test
    public void screensNothingStartsAreDeclaredAndOpenFromTheirIntent() throws Exception {
        for (Class<?> c : new Class<?>[] {Tip.class, XiaoMenTong.class, YunSongjihua.class, ShiJuanjiaojie.class, KaoWutong.class}) {
            // getActivityInfo throws when a class is not declared in the manifest, so this loop
            // checks each declaration.
            RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0);
        }
        start(YunSongjihua.class, new Intent());
        start(ShiJuanjiaojie.class, new Intent());
        start(KaoWutong.class, new Intent());

        Tip tip = start(Tip.class, new Intent().putExtra("friendname", "李四").putExtra("topeoname", "张三"));
        assertTrue(((TextView) tip.findViewById(R.id.tiptitle)).getText().toString().startsWith("您的好友李四请求"));
        tip.findViewById(R.id.allow).performClick();
        // Allowing stores "true" under isdingwei and broadcasts a type 6 location message that
        // carries the friend's name in phoneno.
        assertEquals("true", tip.getSharedPreferences("userinfomation", 0).getString("isdingwei", ""));
        Intent it = lastBroadcast();
        assertEquals("kszj.kwt.location", it.getAction());
        assertEquals("李四", it.getStringExtra("phoneno"));
        assertEquals(6, it.getShortExtra("type", (short) 0));
        tip = start(Tip.class, new Intent().putExtra("friendname", "李四").putExtra("topeoname", "张三"));
        tip.findViewById(R.id.refuse).performClick();
        assertEquals("false", tip.getSharedPreferences("userinfomation", 0).getString("isdingwei", ""));

        XiaoMenTong xmt = start(XiaoMenTong.class, new Intent().putExtra("phoneno", "13900000009"));
        ListView lv = xmt.findViewById(R.id.mylist);
        // Expected SMS text for each of the five rows; row 3 has no entry, so nothing is checked
        // for it.
        String[] codes = {"#01#", "#02#", "#03#1#", null, "#07#"};
        for (int i = 0; i < codes.length; i++) {
            tap(lv, i);
            if (codes[i] != null) {
                assertEquals(codes[i], shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
                assertEquals("13900000009", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
                assertEquals("发送成功", toast());
            }
        }
        // Without a phoneno extra, tapping a row is refused with a toast.
        xmt = start(XiaoMenTong.class, new Intent());
        tap((ListView) xmt.findViewById(R.id.mylist), 0);
        assertEquals("没有获取到设备号！", toast());
    }
}
