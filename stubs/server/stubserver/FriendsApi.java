/*
 * Stand-in for the exam server's friend calls (not the real server): the user search of
 * SearchFriends (api/searchuser?key=), the paged user list FriendSearchAndSend picks the receivers
 * of a file from (kwglapi/Interface/QueryUser?key=&page=&pagesize=), and the session user's
 * friend list (api/userfriend) with who is online, and the push notices FriendGroupList sends to
 * the ticked friends (api/sendnotify?uid=a,b&message=), kept in NOTICES. Users come from the
 * login module, friendships and presence from the message server (MessageServer.FRIENDS, ONLINE).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Req;

public final class FriendsApi {
    /** Every push notice asked for: {uid, message}. */
    public static final List<JSONObject> NOTICES = Collections.synchronizedList(new ArrayList<>());

    private FriendsApi() {
    }

    public static void register() {
        StubServers.route("/api/searchuser", r -> {
            // the app sends its cookies to this host's name only when they match; else the last login
            if (LoginApi.user(r) == null && LoginApi.lastUser() == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            return LoginApi.ok(rows(matching(r), 0, Integer.MAX_VALUE));
        });
        StubServers.route("/kwglapi/Interface/QueryUser", r -> {
            int size = Math.max(1, r.intParam("pagesize", 20));
            int page = Math.max(1, r.intParam("page", 1));
            return LoginApi.ok(rows(matching(r), (page - 1) * size, size));
        });
        StubServers.route("/api/userfriend", r -> {
            JSONObject u = LoginApi.user(r);
            if (u == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            JSONArray a = new JSONArray();
            for (int fid : MessageServer.friendsOf(u.getInt("userid"))) {
                JSONObject f = LoginApi.userById(fid);
                int on = MessageServer.ONLINE.containsKey(fid) ? 1 : 0;
                if (f != null) {
                    a.put(new JSONObject().put("id", fid).put("name", f.optString("name")).put("on", on).put("phoneon", on));
                }
            }
            return LoginApi.ok(a);
        });
        StubServers.route("/api/sendnotify", r -> {
            String[] ids = r.param("uid", "").split(",");
            for (String id : ids) {
                if (LoginApi.userById(id) == null) {
                    return LoginApi.error(1, "没有此用户");
                }
            }
            for (String id : ids) {
                NOTICES.add(new JSONObject().put("uid", id.trim()).put("message", r.param("message", "")));
            }
            return LoginApi.ok(true);
        });
    }

    /** The users whose name or user name contains the "key" parameter (every user for none). */
    static List<JSONObject> matching(Req r) throws Exception {
        String key = r.param("key", "").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : LoginApi.users()) {
            if (u.optString("name").toLowerCase().contains(key) || u.optString("username").toLowerCase().contains(key)) {
                found.add(u);
            }
        }
        return found;
    }

    /** {id, name} of the users from index "from", at most "count" of them. */
    static JSONArray rows(List<JSONObject> users, int from, int count) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = from; i < users.size() && i - from < count; i++) {
            a.put(new JSONObject().put("id", users.get(i).getInt("userid")).put("name", users.get(i).optString("name")));
        }
        return a;
    }
}
