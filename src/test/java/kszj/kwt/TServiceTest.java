/*
 * Tests TService's socket messaging against the stub MessageServer. login logs zhangsan (1001) or
 * another user in on the Login screen, starts TService the way MainActivity does, and waits for
 * its friend list. Peer plays the other users over their own connections, and each frame is sent
 * or awaited by its type number. The static service controller and the friend lists held in
 * TService, KWTApp and FriendList outlive a test, so clean resets them before each test and stop
 * disconnects after it. The other helpers open chats, type, read what a conversation shows, and
 * hand MainActivity's broadcasts to its receiver, because the tab screen does not run here.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.communication.ChatPad;
import com.zenretec.communication.Chat_FriendLocation;
import com.zenretec.communication.ChatPad_Chat;
import com.zenretec.communication.FriendList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kszj.tools.ChatMessage;
import kszj.tools.DataBase;
import kszj.tools.MyToos;
import kszj.tools.SocketHeader;
import kszj.tools.SocketIO;
import stubserver.MessageServer;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class TServiceTest {
    /**
     * Static so that other test classes can log in through this class and stop the same service.
     * It is null whenever no service is running.
     */
    static ServiceController<TService> service;

    @Before
    public void clean() {
        // These lists survive from earlier tests. Clearing them makes the wait in login see only
        // the list the new service loads.
        TService.friendlist = null;
        KWTApp.friendlist = null;
        FriendList.friendlist = null;
    }

    /** zhangsan (1001) logs in on the Login screen; then TService starts as MainActivity starts it (islogin=1). */
    public static void login() {
        // zhangsan has two friends at the stub server, 1002 and 1003.
        login("zhangsan", "123456", 2);
    }

    static void login(String user, String password, int friends) {
        DataBase db = new DataBase(RuntimeEnvironment.getApplication());
        db.open(); // the database exists, as after the app's first run (two first opens at once race to create it)
        db.close();
        FromStart.login(user, password);
        // The "islogin" extra of 1 is what MainActivity passes. startCommand runs onStartCommand
        // with flags 0 and start id 1.
        service = Robolectric.buildService(TService.class, new Intent().putExtra("islogin", 1)).create().startCommand(0, 1);
        // friends is the list size the caller expects, for example 1 for lisi after the
        // friend-request test removes 1003.
        until(() -> TService.friendlist != null && TService.friendlist.size() == friends);
    }

    /** The friend tab (FriendChat's FriendList). */
    public static FriendList friendTab() {
        return Robolectric.buildActivity(FriendList.class).setup().get();
    }

    @After
    public void logout() throws Exception {
        stop();
    }

    public static void stop() throws Exception {
        if (service != null) {
            // After destroy, the short sleep gives the service time to close its socket. A
            // connection the server still holds is closed from the server side. Waiting until myid
            // leaves ONLINE keeps the next test's login from counting as a second login, which the
            // last test shows disconnects the first.
            service.destroy();
            service = null;
            Thread.sleep(200);
            MessageServer.Conn zombie = MessageServer.ONLINE.get(TService.myid);
            if (zombie != null) {
                zombie.socket.close();
            }
            until(() -> !MessageServer.ONLINE.containsKey(TService.myid));
        }
    }

    @Test
    public void loginBringsTheFriendListWithWhoIsOnline() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            FriendList tab = friendTab();
            login();
            // This polls until the service has learned from the server that lisi is online.
            until(() -> FriendList.isFriendPhoneOnline(1002));
            assertTrue(FriendList.isMyFriend(1003));
            assertFalse(FriendList.isFriendOnline(1003));
            // Both friends are listed, online or not.
            assertEquals(2, ((ListView) tab.findViewById(R.id.lvContact)).getAdapter().getCount());
            assertTrue(MyToos.getTServiceState(tab));
            // lisi receives a type-5 frame from 1001. Its first four bytes, put in reverse order,
            // read as the int 1.
            SocketHeader came = lisi.next(5);
            assertEquals(1001, came.getFrom());
            assertEquals(1, SocketIO.bytesToInt(SocketIO.ReversEndian(came.getBody(), 4, false)));
        }
    }

    /** Opens a friend's chat the way the friend tab does (a tap on their row). */
    public static ChatPad openChat(FriendList tab, int row) {
        ListView lv = tab.findViewById(R.id.lvContact);
        // The row tap starts ChatPad. embeddable must run before ChatPad is built, because ChatPad
        // embeds its conversation as a child activity.
        lv.performItemClick(null, row, row);
        embeddable();
        return Robolectric.buildActivity(ChatPad.class, shadowOf(tab).getNextStartedActivity()).setup().get();
    }

    /** The conversation ChatPad embeds. */
    public static ChatPad_Chat chat(ChatPad pad) {
        // "ChatPad_Chat" is the id under which ChatPad's LocalActivityManager holds the
        // conversation.
        return (ChatPad_Chat) pad.getLocalActivityManager().getActivity("ChatPad_Chat");
    }

    /**
     * Lets ActivityGroups embed activities (LocalActivityManager) in Robolectric: its ActivityThread
     * lacks a system context and its package manager does not answer the SDK-sandbox question.
     */
    public static void embeddable() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The missing system context is filled in with the application's base context.
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        Object pm = ReflectionHelpers.getField(app.getPackageManager(), "mPM");
        // The package manager is wrapped only when it is not already a Sandboxless proxy. Every
        // test calls this, so without the check the proxies would nest again on each call.
        if (!Proxy.isProxyClass(pm.getClass()) || !(Proxy.getInvocationHandler(pm) instanceof Sandboxless)) {
            ReflectionHelpers.setField(app.getPackageManager(), "mPM", Proxy.newProxyInstance(
                    pm.getClass().getClassLoader(), pm.getClass().getInterfaces(), new Sandboxless(pm)));
        }
    }

    static final class Sandboxless implements InvocationHandler {
        final Object pm;

        Sandboxless(Object pm) {
            this.pm = pm;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Only getSdkSandboxPackageName gets a fixed answer. Every other call goes to the
            // wrapped package manager unchanged.
            return m.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox" : m.invoke(pm, args);
        }
    }

    /** Types a text and presses Enter, as the user sends one. */
    public static void type(ChatPad_Chat chat, String text) {
        EditText et = chat.findViewById(R.id.et_text);
        et.setText(text);
        // The field must hold focus, and the shadow must report it as the current focus, for the
        // Enter key to reach the chat's send handling.
        assertTrue(et.requestFocusFromTouch());
        shadowOf(chat).setCurrentFocus(et);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The texts the conversation shows, in order. */
    public static List<String> shown(ChatPad_Chat chat) {
        ListView lv = chat.findViewById(R.id.lv_chat);
        List<String> texts = new ArrayList<>();
        // Each row is built fresh with getView, so the list is read whether or not it has been
        // laid out. A null adapter gives an empty list.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            texts.add(((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
        }
        return texts;
    }

    @Test
    public void chatWithAFriendShowsAndKeepsTheirReply() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            FriendList tab = friendTab();
            login();
            until(() -> FriendList.isFriendPhoneOnline(1002));
            ChatPad pad = openChat(tab, 0);
            ChatPad_Chat chat = chat(pad);
            type(chat, "明天八点到考点");
            // A type-4 frame carries chat text. Its body is the UTF-8 text, and its sender is
            // 1001.
            SocketHeader got = lisi.next(4);
            assertEquals(1001, got.getFrom());
            assertEquals("明天八点到考点", new String(got.getBody(), "utf-8"));
            lisi.send(4, 1001, "收到");
            // Two rows means the sent message plus lisi's reply.
            until(() -> shown(chat).size() == 2);
            assertEquals("收到", shown(chat).get(1));
            DataBase db = new DataBase(chat);
            db.open();
            // History is looked up by today's date in yyyy/MM/dd form and lisi's id. The reply is
            // the last entry, marked as incoming, and the sent text comes just before it.
            List<ChatMessage> history = db.queryHasData(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), "1002");
            db.close();
            assertEquals("收到", history.get(history.size() - 1).getContent());
            assertTrue(history.get(history.size() - 1).isIscome());
            assertEquals("明天八点到考点", history.get(history.size() - 2).getContent());

            // Leaving the chat makes the next message from lisi arrive as a notification with id
            // 1002 and as a Maintype-8 broadcast, not as a chat row.
            pad.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            lisi.send(4, 1001, "还在吗");
            until(() -> shadowOf((NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002) != null);
            until(() -> lastMainFriend().getShortExtra("Maintype", (short) 0) == 8);
            toMain(lastMainFriend());
            // After the broadcast, only lisi's entry is marked with new messages; every other
            // friend's mark is empty.
            for (HashMap<String, Object> f : KWTApp.friendlist) {
                assertEquals(f.get("fId").toString().equals("1002") ? "有新消息" : "", f.get("newmessage"));
            }
        }
    }

    /** The next screen of this class the app starts, created (the ones before it are passed over). */
    static <T extends Activity> T started(Class<T> c) {
        // A one-element array lets the lambda keep the Intent it found, which a local variable
        // could not.
        Intent[] it = new Intent[1];
        until(() -> {
            // Every started Intent is drained in order, so screens of other classes started
            // earlier are passed over and not found again later.
            while ((it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (c.getName().equals(it[0].getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(c, it[0]).setup().get();
    }

    static byte[] position(double lat, double lng) {
        // Sixteen bytes: the latitude in bytes 0 to 7 and the longitude in bytes 8 to 15, each as
        // SocketIO.double2byte encodes it.
        byte[] b = new byte[16];
        System.arraycopy(SocketIO.double2byte(lat), 0, b, 0, 8);
        System.arraycopy(SocketIO.double2byte(lng), 0, b, 8, 8);
        return b;
    }

    @Test
    public void messagesForAnOfflineUserWaitTillTheyLogIn() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            // Sent while 1001 is offline, so the server keeps the message. Waiting for a type-2
            // frame back before lisi logs out shows the server has handled the send.
            lisi.send(4, 1001, "上线后回电话");
            lisi.next(2);
        }
        FriendList tab = friendTab();
        login();
        until(() -> shadowOf((NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002) != null);
        // The kept message is delivered after login and appears in lisi's conversation.
        ChatPad_Chat withLisi = chat(openChat(tab, 0));
        until(() -> shown(withLisi).contains("上线后回电话"));

        // Row 1 is wangwu (1003), who is offline. The screen refuses to send, and the server keeps
        // nothing for 1003.
        type(chat(openChat(tab, 1)), "明早八点集合");
        assertEquals("好友手机不在线不能聊天", ShadowToast.getTextOfLatestToast());
        assertFalse(MessageServer.KEPT.containsKey(1003));
    }

    /** A message sent while TService waits for the network to reconnect goes out once it has logged in again. */
    @Test
    public void messageSentWhileReconnectingGoesOutAfterIt() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            login();
            NewChat newChat = ChatScreensTest.open(NewChat.class, new Intent().putExtra("name", "李四").putExtra("fId", 1002));
            network(false); // without a network the service stops reading after the next frame (王五 coming online)
            try (Peer wangwu = new Peer(1003, "111111")) {
                assertTrue(wangwu.loggedIn());
                // A Maintype-3 broadcast from 1003 shows the service read wangwu's coming online
                // before it stopped reading.
                until(() -> lastMainFriend().getShortExtra("Maintype", (short) 0) == 3 && lastMainFriend().getIntExtra("from", 0) == 1003);
            }
            // six heartbeats go unanswered: the service drops the connection and reconnects once the network is back
            AlarmManager am = (AlarmManager) newChat.getSystemService(Context.ALARM_SERVICE);
            // Each pass fires the next scheduled alarm's broadcast by hand, which is one
            // heartbeat. None is answered, so after six the service drops the connection.
            for (int i = 0; i < 6; i++) {
                newChat.sendBroadcast(shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent());
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The server has noticed that 1001 left, so the message typed next is sent while the
            // service is reconnecting.
            until(() -> !MessageServer.ONLINE.containsKey(1001));
            ChatScreensTest.send(newChat, "网络恢复后请回电话");
            network(true);
            // Bringing the network back lets the service log in again, and lisi must then receive
            // the queued text as a type-4 frame.
            assertEquals("网络恢复后请回电话", lisi.text(4));
        }
    }

    /** Takes the phone's mobile and wifi networks down or brings them back. */
    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks are changed, because a service checking either one must see the same
        // state.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Logs in, opens 李四's chat and asks for his location; returns the chat once his side has the ask. */
    static ChatPad askLocation(Peer lisi) throws Exception {
        assertTrue(lisi.loggedIn());
        FriendList tab = friendTab();
        login();
        // This test waits for isFriendOnline, not isFriendPhoneOnline, before asking.
        until(() -> FriendList.isFriendOnline(1002));
        ChatPad pad = openChat(tab, 0);
        pad.findViewById(R.id.currentlocation).performClick();
        // A type-6 frame is the location ask. Receiving it means lisi's side has the request.
        lisi.next(6);
        return pad;
    }

    @Test
    public void locationAskedAndGivenBothWays() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            ChatPad pad = askLocation(lisi);
            // lisi answers with a type-7 frame holding his position.
            lisi.send(7, 1001, position(30.6586, 104.0648));
            TextView place = pad.getLocalActivityManager().getActivity("subActivity").findViewById(R.id.place);
            // Waits until the place text has left both waiting messages. The next check then
            // expects a real result, not the no-location message.
            until(() -> place.getText().length() > 0 && !place.getText().toString().startsWith("正在") && !place.getText().toString().startsWith("等待"));
            assertFalse(place.getText().toString().contains("未获取"));

            // Setting the local location first gives the service a position to send back when lisi
            // asks.
            MyToos.setLocalLocation(pad, 30.5728, 104.0668, Chat.getnowtime());
            lisi.send(6, 1001, null);
            MyDialog ask = started(MyDialog.class);
            assertEquals("您的好友李四需要定位您的位置！", ((TextView) ask.findViewById(R.id.dialogtitle)).getText().toString());
            ask.findViewById(R.id.dialogsure).performClick();
            // The type-7 answer carries the position set above, latitude first and longitude
            // second.
            byte[] answer = lisi.next(7).getBody();
            assertEquals(30.5728, SocketIO.byteToDouble(Arrays.copyOfRange(answer, 0, 8)), 1e-9);
            assertEquals(104.0668, SocketIO.byteToDouble(Arrays.copyOfRange(answer, 8, 16)), 1e-9);
        }
    }

    @Test
    public void refusedLocationShowsTheRefusal() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            ChatPad pad = askLocation(lisi);
            // A position of 0,0 is treated as a refusal: a MyDialog opens and the place shows no
            // location.
            lisi.send(7, 1001, position(0, 0));
            MyDialog refused = started(MyDialog.class);
            assertEquals("李四拒绝或者无法获取位置！", ((TextView) refused.findViewById(R.id.dialogtitle)).getText().toString());
            TextView place = pad.getLocalActivityManager().getActivity("subActivity").findViewById(R.id.place);
            until(() -> place.getText().toString().equals("未获取到位置信息"));

            lisi.send(6, 1001, null);
            // Cancelling lisi's ask sends a type-7 answer whose body reads as 0.0.
            started(MyDialog.class).findViewById(R.id.dialogcancle).performClick();
            assertEquals(0.0, SocketIO.byteToDouble(lisi.next(7).getBody()), 0);
        }
    }

    @Test
    public void anUnansweredLocationAskTimesOutAndEndsItsThreads() throws Exception {
        // The count of looping threads of Chat_FriendLocation before the ask is the baseline that
        // must return once the ask times out.
        long before = FromStart.threads(Chat_FriendLocation.class, true);
        try (Peer lisi = new Peer(1002, "654321")) {
            ChatPad pad = askLocation(lisi);
            TextView place = pad.getLocalActivityManager().getActivity("subActivity").findViewById(R.id.place);
            Thread.sleep(31000); // the screen's 30 s wait for the answer
            until(() -> place.getText().toString().equals("好友长时间无回应..."));
            until(() -> FromStart.threads(Chat_FriendLocation.class, true) == before); // the spinner's and the wait's
        }
    }

    @Test
    public void anUnansweredLocationAskLeftEarlyShowsNoTimeoutLater() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            ChatPad pad = askLocation(lisi);
            // Destroying the embedded activities leaves the screen before the 30-second wait ends.
            // The dialog count must then stay the same when the wait runs out.
            pad.getLocalActivityManager().dispatchDestroy(true);
            int shown = ShadowDialog.getShownDialogs().size();
            Thread.sleep(31000); // the screen's 30 s wait for the answer
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void acceptedFriendRequestAddsTheFriendOnBothSides() throws Exception {
        // The stub server's friendship between 1002 and 1003 is removed in both directions, so
        // lisi logs in with one friend and wangwu's request is a new one. The finally block
        // removes it again whatever the outcome.
        MessageServer.FRIENDS.get(1002).remove(1003);
        MessageServer.FRIENDS.get(1003).remove(1002);
        try (Peer wangwu = new Peer(1003, "111111")) {
            assertTrue(wangwu.loggedIn());
            login("lisi", "654321", 1);
            wangwu.send(9, 1002, "我是王五，请加我为好友");
            MyDialog request = started(MyDialog.class);
            assertEquals("我是王五，请加我为好友", ((TextView) request.findViewById(R.id.dialogtitle)).getText().toString());
            request.findViewById(R.id.dialogsure).performClick();
            // Accepting sends wangwu a type-10 frame whose body is the int 1.
            assertEquals(1, SocketIO.bytesToInt(wangwu.next(10).getBody()));
            until(() -> TService.friendlist.size() == 2);
            assertTrue(MessageServer.FRIENDS.get(1003).contains(1002));
            // The server then sends a type-11 frame. wangwu asks for its own list with type 11 and
            // body 1, and the reply must now include lisi.
            assertEquals(1, SocketIO.bytesToInt(wangwu.next(11).getBody()));
            wangwu.send(11, 1003, SocketIO.int2byte(1));
            assertTrue(wangwu.text(11).contains("1002@李四@1@1;"));
        } finally {
            MessageServer.FRIENDS.get(1002).remove(1003);
            MessageServer.FRIENDS.get(1003).remove(1002);
        }
    }

    @Test
    public void secondLoginElsewhereClosesTheFirst() throws Exception {
        login();
        try (Peer again = new Peer(1001, "123456")) {
            assertTrue(again.loggedIn());
            // The second login of 1001 makes the server disconnect the first, which reaches
            // MainActivity as Maintype 13.
            until(() -> lastMainFriend().getShortExtra("Maintype", (short) 0) == 13);
            toMain(lastMainFriend());
            MyDialog kicked = started(MyDialog.class);
            assertEquals("您的账户已在另一处登录，您已被迫下线！", ((TextView) kicked.findViewById(R.id.dialogtitle)).getText().toString());
            // The forced-logout dialog shows only its confirm button.
            assertEquals(View.GONE, kicked.findViewById(R.id.dialogcancle).getVisibility());
            // The server keeps the new connection for 1001.
            assertTrue(MessageServer.ONLINE.get(1001) != null);
        }
    }

    /** Hands a broadcast to MainActivity's receiver (its tab screen does not run under Robolectric's TabHost). */
    static void toMain(Intent broadcast) {
        // The activity is only built, never created. That is enough to make its inner receiver and
        // call onReceive directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.new myMainFriendReceiver().onReceive(main, broadcast);
    }

    /** The last broadcast to MainActivity (which marks a friend "有新消息" on Maintype 8 and opens MyDialog type 5 on 13). */
    static Intent lastMainFriend() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("kszj.kwt.mainfriend".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // An empty Intent has no extras, so getShortExtra returns the default and the until calls
        // keep polling.
        return new Intent();
    }
}
