package kszj.kwt;

import static kszj.kwt.Peer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.communication.ChatPad;
import com.zenretec.communication.ChatPad_Chat;
import com.zenretec.communication.FriendList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
    static ServiceController<TService> service;

    @Before
    public void clean() {
        TService.friendlist = null;
        KWTApp.friendlist = null;
        FriendList.friendlist = null;
    }

    /**
     * zhangsan (1001) logs in on the Login screen; MainActivity opens (its chat tab holds the friend
     * list) and starts TService (islogin=1).
     */
    public static MainActivity login() {
        FromStart.login("zhangsan", "123456");
        embeddable();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Intent it;
        do {
            it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (it != null && !TService.class.getName().equals(it.getComponent().getClassName()));
        service = Robolectric.buildService(TService.class, it).create().startCommand(0, 1);
        until(() -> TService.friendlist != null && TService.friendlist.size() == 2);
        return main;
    }

    /** The friend tab: MainActivity's chat tab (FriendChat) shows FriendList. */
    public static FriendList friendTab(MainActivity main) {
        Activity chats = main.getLocalActivityManager().getActivity("2");
        return (FriendList) ((ActivityGroup) chats).getLocalActivityManager().getActivity("1");
    }

    @After
    public void logout() throws Exception {
        stop();
    }

    public static void stop() throws Exception {
        if (service != null) {
            service.destroy();
            service = null;
            Thread.sleep(200);
            MessageServer.Conn zombie = MessageServer.ONLINE.get(1001);
            if (zombie != null) {
                zombie.socket.close();
            }
            until(() -> !MessageServer.ONLINE.containsKey(1001));
        }
    }

    @Test
    public void loginBringsTheFriendListWithWhoIsOnline() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            FriendList tab = friendTab(login());
            until(() -> FriendList.isFriendPhoneOnline(1002));
            assertTrue(FriendList.isMyFriend(1003));
            assertFalse(FriendList.isFriendOnline(1003));
            assertEquals(2, ((ListView) tab.findViewById(R.id.lvContact)).getAdapter().getCount());
            assertTrue(MyToos.getTServiceState(tab));
            SocketHeader came = lisi.next(5);
            assertEquals(1001, came.getFrom());
            assertEquals(1, SocketIO.bytesToInt(SocketIO.ReversEndian(came.getBody(), 4, false)));
        }
    }

    /** Opens a friend's chat the way the friend tab does (a tap on their row). */
    public static ChatPad openChat(FriendList tab, int row) {
        ListView lv = tab.findViewById(R.id.lvContact);
        lv.performItemClick(null, row, row);
        embeddable();
        return Robolectric.buildActivity(ChatPad.class, shadowOf(tab).getNextStartedActivity()).setup().get();
    }

    /** The conversation ChatPad embeds. */
    public static ChatPad_Chat chat(ChatPad pad) {
        return (ChatPad_Chat) pad.getLocalActivityManager().getActivity("ChatPad_Chat");
    }

    /**
     * Lets ActivityGroups embed activities (LocalActivityManager) in Robolectric: its ActivityThread
     * lacks a system context and its package manager does not answer the SDK-sandbox question.
     */
    public static void embeddable() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        Object pm = ReflectionHelpers.getField(app.getPackageManager(), "mPM");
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
            return m.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox" : m.invoke(pm, args);
        }
    }

    /** Types a text and presses Enter, as the user sends one. */
    public static void type(ChatPad_Chat chat, String text) {
        EditText et = chat.findViewById(R.id.et_text);
        et.setText(text);
        assertTrue(et.requestFocusFromTouch());
        shadowOf(chat).setCurrentFocus(et);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The texts the conversation shows, in order. */
    public static List<String> shown(ChatPad_Chat chat) {
        ListView lv = chat.findViewById(R.id.lv_chat);
        List<String> texts = new ArrayList<>();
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
            FriendList tab = friendTab(login());
            until(() -> FriendList.isFriendPhoneOnline(1002));
            ChatPad pad = openChat(tab, 0);
            ChatPad_Chat chat = chat(pad);
            type(chat, "明天八点到考点");
            SocketHeader got = lisi.next(4);
            assertEquals(1001, got.getFrom());
            assertEquals("明天八点到考点", new String(got.getBody(), "utf-8"));
            lisi.send(4, 1001, "收到");
            until(() -> shown(chat).size() == 2);
            assertEquals("收到", shown(chat).get(1));
            DataBase db = new DataBase(chat);
            db.open();
            List<ChatMessage> history = db.queryHasData(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), "1002");
            db.close();
            assertEquals("收到", history.get(history.size() - 1).getContent());
            assertTrue(history.get(history.size() - 1).isIscome());
            assertEquals("明天八点到考点", history.get(history.size() - 2).getContent());

            pad.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            lisi.send(4, 1001, "还在吗");
            until(() -> shadowOf((NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002) != null);
        }
    }
}
