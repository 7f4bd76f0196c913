/*
 * Tests the chat tab's inner screens against the stub server. It covers the friend list's order
 * and online icons and its reaction to the service's broadcasts. It also covers recent chats with
 * unread counts, and groups whose members are listed, added, deleted and sent a notice. The
 * helpers build the current tab's activity by hand with the chat tab as parent, and lay a ListView
 * out at a fixed size so its rows exist as children. They then read a row's text or the resource
 * its drawable came from. Before each test the three static friend lists are set to null, so no
 * list from an earlier test is shown; after each test the service stops.
 */
package com.zenretec.communication;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.KWTApp;
import kszj.kwt.MainActivity;
import kszj.kwt.Peer;
import kszj.kwt.R;
import kszj.kwt.RealTabs;
import kszj.kwt.TService;
import kszj.kwt.TServiceTest;
import kszj.tools.Friend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.FriendsApi;
import stubserver.StubRunner;

/** The chat tab (FriendChat) as MainActivity's tab "2" opens it: friends, recent chats, groups. */
@RunWith(StubRunner.class)
public class FriendChatTest {
    @Before
    public void clean() {
        TService.friendlist = null;
        KWTApp.friendlist = null;
        FriendList.friendlist = null;
    }

    @After
    public void logout() throws Exception {
        TServiceTest.stop();
    }

    static FriendChat open() {
        return start(FriendChat.class, new Intent());
    }

    /** The current tab's screen, with the chat tab as its parent (Robolectric's TabHost keeps only the Intent). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tab(FriendChat chat) {
        Intent it = shadowOf(shadowOf(chat.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        try {
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it);
            // The parent is set before setup so the tab activity can reach the chat tab from its
            // onCreate.
            shadowOf(c.get()).setParent(chat);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            // The tab's Intent names a class that cannot be loaded, so the test fails here instead
            // of returning null.
            throw new AssertionError(e);
        }
    }

    static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    static void layout(ListView lv) {
        // An exact 480 by 4000 px pass lays out every row of these short lists, since getChildAt
        // only finds rows that got a view. A list taller than 4000 px would leave its later rows
        // without children.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
    }

    static String text(ListView lv, int row, int id) {
        layout(lv);
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    static int image(ListView lv, int row, int id) {
        layout(lv);
        // This returns the resource id the drawable was created from, for comparison with
        // R.drawable values.
        return shadowOf(((ImageView) lv.getChildAt(row).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent started() {
        // This reads the application's queue, so starts made from a tab activity built by tab()
        // are seen too.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void friendsTabListsTheServersFriendsAndOpensAChat() throws Exception {
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            TServiceTest.login();
            FriendChat tab = open();
            FriendList friends = tab(tab);
            ListView lv = list(friends, R.id.lvContact);
            // The wait covers both the two rows and the phone-online state, so the icon check on
            // row 0 sees the final state.
            until(() -> lv.getCount() == 2 && FriendList.isFriendPhoneOnline(1002));
            assertEquals("李四", text(lv, 0, R.id.name));
            assertEquals(R.drawable.phoneonline, image(lv, 0, R.id.onlineimg));
            assertEquals("王五", text(lv, 1, R.id.name));
            assertEquals(R.drawable.friend_offline, image(lv, 1, R.id.onlineimg));
            tap(lv, 0);
            Intent chat = started();
            assertEquals(ChatPad.class.getName(), chat.getComponent().getClassName());
            // The "info" extra is a HashMap whose fId holds the tapped friend's id.
            assertEquals("1002", ((HashMap<?, ?>) chat.getSerializableExtra("info")).get("fId").toString());
        }
    }

    static void send(short type, Intent it) {
        // The main looper is idled so the registered receivers run before the caller asserts.
        it.setAction("kszj.kwt.getlocation").putExtra("Communicationtype", type);
        RuntimeEnvironment.getApplication().sendBroadcast(it);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void friendListFollowsTheServicesBroadcasts() {
        FriendList a = start(FriendList.class, new Intent());
        ListView lv = list(a, R.id.lvContact);
        // The rows come out in a different order from the input, with the entry whose flags are 1
        // listed first.
        ArrayList<HashMap<String, Object>> fs = Friend.getFriends(new String[] {"1001@张三@0@0", "1002@李四@1@1", "1003@王五@0@0"});
        send((short) 10, new Intent().putExtra("friends", fs));
        assertEquals("李四 王五 张三", text(lv, 0, R.id.name) + " " + text(lv, 1, R.id.name) + " " + text(lv, 2, R.id.name));

        // Type 3 with on=1 and pclogin=1 marks 1003 online but not by phone, which row 1's icon
        // shows. The same type with both flags 0 then clears 1002's two states.
        send((short) 3, new Intent().putExtra("from", 1003).putExtra("on", 1).putExtra("pclogin", 1));
        assertTrue(FriendList.isFriendOnline(1003));
        assertFalse(FriendList.isFriendPhoneOnline(1003));
        assertEquals(R.drawable.friend_online, image(lv, 1, R.id.onlineimg));
        send((short) 3, new Intent().putExtra("from", 1002).putExtra("on", 0).putExtra("pclogin", 0));
        assertFalse(FriendList.isFriendOnline(1002) || FriendList.isFriendPhoneOnline(1002));
        assertFalse(FriendList.isMyFriend(1004));

        // Two type-8 broadcasts from 1001 raise its badge on row 2 to 2. A type-12 broadcast
        // carrying fId 1001 then hides the badge.
        send((short) 8, new Intent().putExtra("from", 1001));
        send((short) 8, new Intent().putExtra("from", 1001));
        assertEquals("2", text(lv, 2, R.id.badge));
        HashMap<String, Object> info = new HashMap<>();
        info.put("fId", 1001);
        send((short) 12, new Intent().putExtra("info", info));
        // The layout is redone because getChildAt is read directly here, not through text().
        layout(lv);
        assertEquals(View.GONE, lv.getChildAt(2).findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void recentChatsShowUnreadCountsNewestFirstAndATapOpensOne() throws Exception {
        try (Peer lisi = new Peer(1002, "654321"); Peer wangwu = new Peer(1003, "111111")) {
            assertTrue(lisi.loggedIn() && wangwu.loggedIn());
            TServiceTest.login();
            FriendChat chat = open();
            tab(chat);
            chat.findViewById(R.id.chattxt).performClick();
            ListView lv = list(tab(chat), R.id.list);
            lisi.send(4, 1001, "你好");
            lisi.send(4, 1001, "还在吗");
            // The two messages from 1002 must show as one row with an unread count of 2 before the
            // second peer writes.
            until(() -> lv.getAdapter() != null && "2".equals(text(lv, 0, R.id.badge)));
            // The one-second gap gives the second sender a later message time. The freshly built
            // list at the end then shows that sender first.
            Thread.sleep(1000);
            wangwu.send(4, 1001, "在吗");
            until(() -> lv.getCount() == 2);
            assertEquals("王五 在吗 1", text(lv, 1, R.id.name) + " " + text(lv, 1, R.id.mes) + " " + text(lv, 1, R.id.badge));
            tap(lv, 0);
            Intent pad = started();
            assertEquals(ChatPad.class.getName(), pad.getComponent().getClassName());
            assertEquals("1002", ((HashMap<?, ?>) pad.getSerializableExtra("info")).get("fId").toString());
            // Opening the chat clears that row's unread badge.
            assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.badge).getVisibility());

            // A new ChatGroup builds its list from the stored recent chats, not from the live one
            // above.
            ListView again = list(start(ChatGroup.class, new Intent()), R.id.list);
            assertEquals("王五 李四", text(again, 0, R.id.name) + " " + text(again, 1, R.id.name));
        }
    }

    @Test
    public void groupsListTheirMembersAndMembersAddedOrDeletedShow() throws Exception {
        TServiceTest.login();
        FriendChat chat = open();
        tab(chat);
        chat.findViewById(R.id.grouptxt).performClick();
        FriendGroup groups = tab(chat);
        ListView gl = list(groups, R.id.list);
        // The second group row is the one whose members are opened.
        until(() -> gl.getAdapter() != null && gl.getCount() == 2);
        assertEquals("成都考点", text(gl, 1, R.id.name));
        tap(gl, 1);
        // The controller is kept so the member screen can be paused and resumed after the add
        // screen finishes.
        ActivityController<FriendGroupList> members =
                Robolectric.buildActivity(FriendGroupList.class, started()).setup();
        ListView ml = list(members.get(), R.id.list);
        until(() -> ml.getAdapter() != null && ml.getCount() == 2);
        assertEquals("张三 李四", text(ml, 0, R.id.friendname) + " " + text(ml, 1, R.id.friendname));

        FriendGroupList_Add add = start(FriendGroupList_Add.class, new Intent().putExtra("groupname", "成都考点"));
        ListView al = list(add, R.id.list);
        until(() -> al.getAdapter() != null && al.getCount() == 2);
        assertEquals("王五", text(al, 1, R.id.friendname));
        // Tapping the third user's row selects them; back saves the choice, and the wait covers
        // the save threads.
        tap(al, 1);
        add.findViewById(R.id.back).performClick();
        until(() -> add.isFinishing());
        until(() -> threads(FriendGroupList_Add.class, true) == 0);

        // Pausing and resuming reloads the members, so the added user shows as a third row.
        members.pause().resume();
        until(() -> ml.getAdapter() != null && ml.getCount() == 3);
        assertEquals("王五", text(ml, 2, R.id.friendname));
        // A member is tapped first to select them, and then the group action sheet acts on that
        // selection.
        tap(ml, 2);
        members.get().findViewById(R.id.groupaction).performClick();
        sheet("删除");
        until(() -> ml.getAdapter() != null && ml.getCount() == 2);
        assertEquals("李四", text(ml, 1, R.id.friendname));
        tap(ml, 1);
        members.get().findViewById(R.id.groupaction).performClick();
        sheet("消息推送");
        answer("明天开会");
        // The stub's NOTICES record holds the pushed JSON for uid 1002, with the sender appended
        // to the typed text.
        until(() -> FriendsApi.NOTICES.toString().contains("{\"uid\":\"1002\",\"message\":\"明天开会 发送者:张三\"}"));
    }

    @Test
    @Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
    public void groupsInTheMainTabsShowTheirSpinnerOnTheChatTab() throws Exception {
        TServiceTest.login();
        until(() -> KWTApp.friendlist != null); // the service's list has come, so the chat tab that MainActivity opens has it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.chat).performClick();
        FriendChat chat = (FriendChat) main.getLocalActivityManager().getActivity("2");
        chat.findViewById(R.id.grouptxt).performClick();
        // The progress dialog is matched by its message.
        until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && (d.isShowing() || shadowOf(d).hasBeenDismissed()) // not still being built on its thread
                && "请稍后...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
        // After the group switch, the chat tab's tab "2" is the group screen.
        ListView gl = list(chat.getLocalActivityManager().getActivity("2"), R.id.list);
        until(() -> gl.getAdapter() != null && gl.getCount() == 2);
        RealTabs.stopTimer(main);
    }

    @Test
    public void groupsNeedTheFriendList() {
        // With no friend list stored, the group screen toasts and sets no adapter.
        FriendGroup groups = start(FriendGroup.class, new Intent());
        assertEquals("未能获取好友请稍后再试...", toast());
        assertEquals(null, list(groups, R.id.list).getAdapter());
        // the service's answer for a user in no group: nothing stored
        groups.sendBroadcast(new Intent("kszj.kwt.friendgroup").putExtra("grouptype", (short) 1));
        until(() -> list(groups, R.id.list).getAdapter() != null);
        assertEquals("没有分组", text(list(groups, R.id.list), 0, R.id.name));
    }
}
