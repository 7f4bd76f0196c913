/*
 * Opens chat screens directly from hand-built Intents, since no other screen starts them in a
 * test, and checks what each one does. Chat traffic goes through TService: each test starts clean,
 * a Peer logs in as the second user, and TServiceTest stops the service afterwards. lastShown
 * reads the newest chat row so the tests can wait for incoming text.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import stubserver.StubRunner;

/** The chat screens nothing starts: Chats (with its Chat tab), NewChat, SelectFriend, FriendList and SendMSs. */
@RunWith(StubRunner.class)
public class ChatScreensTest {
    /**
     * Cleanup shared with TServiceTest, so one test's login and stored state do not carry into the
     * next.
     */
    @Before
    public void clean() {
        new TServiceTest().clean();
    }

    /**
     * Stops the service after every test, including a failed one.
     */
    @After
    public void logout() throws Exception {
        TServiceTest.stop();
    }

    static <T extends android.app.Activity> T open(Class<T> c, Intent it) {
        // The component is set on the given Intent, and setup runs the whole start lifecycle
        // before the activity is returned.
        return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** Sends a text from a Chat or NewChat screen (layout "chat"). */
    static void send(android.app.Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_text)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    static String lastShown(android.app.Activity chat) {
        ListView lv = chat.findViewById(R.id.lv_chat);
        // Returns null when nothing is shown yet, so until keeps polling.
        if (lv.getAdapter() == null || lv.getAdapter().getCount() == 0) {
            return null;
        }
        int last = lv.getAdapter().getCount() - 1;
        // The row view is built through the adapter so its text can be read even when the ListView
        // has not laid that row out.
        return ((TextView) lv.getAdapter().getView(last, null, lv).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void newChatAndChatSendAndReceiveThroughTService() throws Exception {
        // Peer is closed by try-with-resources even if an assertion fails.
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            TServiceTest.login();
            NewChat newChat = open(NewChat.class, new Intent().putExtra("name", "李四").putExtra("fId", 1002));
            assertEquals("李四", ((TextView) newChat.findViewById(R.id.chattitle)).getText().toString());
            send(newChat, "考场已布置好");
            // The peer must receive the sent text as a type-4 message.
            assertEquals("考场已布置好", lisi.text(4));
            lisi.send(4, 1001, "好的");
            // The reply arrives asynchronously, hence the wait for the newest row.
            until(() -> "好的".equals(lastShown(newChat)));
            newChat.findViewById(R.id.back).performClick();

            // Here fId is a String extra, while NewChat above got an int.
            Chats chats = open(Chats.class, new Intent().putExtra("NewChatsType", (short) 1)
                    .putExtra("friendname", "李四").putExtra("fId", "1002"));
            // Robolectric's TabHost keeps a tab's Intent without starting it: start the Chat tab by it.
            Chat chat = Robolectric.buildActivity(Chat.class,
                    shadowOf(shadowOf(chats.getTabHost()).getCurrentTabSpec()).getContentAsIntent()).setup().get();
            send(chat, "几点开考");
            assertEquals("几点开考", lisi.text(4));
            lisi.send(4, 1001, "九点");
            until(() -> "九点".equals(lastShown(chat)));
        }
    }

    @Test
    public void friendListSelectFriendAndSendSmsOpenFromTheirIntent() {
        FriendList list = open(FriendList.class, new Intent());
        ListView rows = list.findViewById(R.id.appchilds);
        // With no friends the list holds one placeholder row.
        assertEquals("没有好友", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.childname)).getText().toString());
        list.findViewById(R.id.chat).performClick();
        assertEquals(Communicat.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        SelectFriend select = open(SelectFriend.class, new Intent());
        // The first radio button is checked by default.
        assertTrue(((RadioButton) select.findViewById(R.id.radioButton1)).isChecked());
        select.findViewById(R.id.file).performClick();
        assertEquals(UpLoad2.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        String text = "请各考点于明天上午八点前到达考务办公室领取试卷，并核对考生人数与座位安排，如有问题请及时联系考务组。";
        SendMSs sms = open(SendMSs.class, new Intent().putExtra("telNum", "13800000002").putExtra("mes", text));
        sms.findViewById(R.id.sendsms).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000002", sent.getDestinationAddress());
        // The text is too long for a single SMS, and the last message sent must be its tail, so
        // the screen divides it into parts before sending.
        assertTrue(text.endsWith(sent.getText()));
        assertTrue(sms.isFinishing());
    }

    @Test
    public void aReportedPositionOpensFriendLocationFromMyDialog() {
        // A type 1 dialog carries the friend's coordinates; confirming it starts FriendLocation,
        // which is then built from that same Intent.
        MyDialog dialog = open(MyDialog.class, new Intent().putExtra("dialogtype", 1).putExtra("title", "李四发来了位置")
                .putExtra("lat", 30.6586).putExtra("lng", 104.0648).putExtra("friendname", "李四").putExtra("friendid", 1002));
        dialog.findViewById(R.id.dialogsure).performClick();
        Intent it = shadowOf(dialog).getNextStartedActivity();
        FriendLocation map = Robolectric.buildActivity(FriendLocation.class, it).setup().get();
        assertEquals("李四的位置", ((TextView) map.findViewById(R.id.title)).getText().toString());
        // The map holds exactly one overlay after it opens.
        assertEquals(1, ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.bmapView)).getOverlays().size());
    }
}
