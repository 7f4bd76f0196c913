/*
 * Tests the friend search screen that the chat tab's add button opens. A peer socket user and a
 * logged-in app user are set up, a keyword is searched, and the test waits for the result list.
 * Tapping a row's action sheet sends a friend request that the peer receives. Static friend lists
 * are cleared before each test, and the service is stopped after it.
 */
package kszj.kwt;

import static kszj.kwt.FromStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.communication.FriendChat;
import com.zenretec.communication.FriendList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubRunner;

/** SearchFriends, opened by the chat tab's 添加 button. */
@RunWith(StubRunner.class)
public class SearchFriendsTest {
    @Before
    public void clean() {
        // These lists are static and outlive a test; clearing them lets the login wait see the
        // fresh list arrive.
        TService.friendlist = null;
        KWTApp.friendlist = null;
        FriendList.friendlist = null;
    }

    @After
    public void logout() throws Exception {
        TServiceTest.stop();
    }

    static SearchFriends open() {
        FriendChat chat = start(FriendChat.class, new Intent());
        chat.findViewById(R.id.addtxt).performClick();
        // Returns the screen that the add button's click started.
        return next(chat);
    }

    static void search(SearchFriends s, String key) {
        ((EditText) s.findViewById(R.id.searchwordsfield)).setText(key);
        s.findViewById(R.id.searchbarbt).performClick();
    }

    static ListView list(SearchFriends s) {
        return s.findViewById(R.id.friendslv);
    }

    @Test
    public void findsUsersByTextAndSendsAFriendRequest() throws Exception {
        try (Peer wangwu = new Peer(1003, "111111")) {
            assertTrue(wangwu.loggedIn());
            // Logs in with the second account and waits for a friend list of exactly one entry.
            TServiceTest.login("lisi", "654321", 1);
            SearchFriends s = open();
            search(s, "王");
            until(() -> list(s).getAdapter() != null);
            assertEquals(1, list(s).getCount());
            tap(list(s), 0);
            assertEquals("王五", ((TextView) list(s).getChildAt(0).findViewById(R.id.childname)).getText().toString());
            sheet("添加好友");
            answer("我是李四");
            // The request text reaches the peer as the body of a command 9 frame.
            assertEquals("我是李四", wangwu.text(9));
        }
    }

    @Test
    public void refusesAnEmptyTextAndTellsWhatIsNotFoundOrAlreadyAFriend() {
        TServiceTest.login();
        SearchFriends s = open();
        // A keyword of spaces alone is refused with a toast before any search is made.
        search(s, "  ");
        assertEquals("请输入关键字", toast());
        search(s, "赵");
        until(() -> "未搜索到和关键字相关的好友！".equals(toast()));
        assertEquals(null, list(s).getAdapter());
        search(s, "lisi");
        until(() -> list(s).getAdapter() != null);
        tap(list(s), 0);
        sheet("添加好友");
        assertEquals("对方已经是您的好友了！", toast());
    }
}
