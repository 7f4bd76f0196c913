/*
 * Stand-in for the exam server's account calls (not the real server): the users and their
 * passwords, app trees and friends from data/users.json, login with a session (cookie, session
 * key and token), the logged-in user's app list, user details, password change, and the update
 * server's version file. Other modules find the user of a request with LoginApi.user(Req).
 */
package stubserver;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServers.Reply;
import stubserver.StubServers.Req;

/**
 * Loads data/users.json once, in the static block, into USERS and the update fields, and fails
 * with IllegalStateException if a key is missing. register() binds the handlers to StubServers.
 * Each login drops every earlier session id of that user and maps three fresh UUIDs to the user
 * name in SESSIONS. user(Req) follows any of those ids back to the same JSONObject in USERS, and
 * changePassword edits that object while holding its lock. Every JSON reply is built by
 * error(code, message, result).
 */
public final class LoginApi {
    /** The session cookie's name. */
    public static final String COOKIE = "KWTSESSION";

    /** Users by user name, as in the data file, with what later calls change (passwords). */
    static final Map<String, JSONObject> USERS = new LinkedHashMap<>();
    /** Session cookie, session key and token, each mapped to the user name. */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** The update server's version and its "notice" flag; a test may change them. */
    public static volatile String version;
    public static volatile boolean notice;
    private static volatile String last;

    static {
        try {
            JSONObject d = StubServers.data("users");
            JSONArray us = d.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                JSONObject u = us.getJSONObject(i);
                USERS.put(u.getString("username"), u);
            }
            version = d.getJSONObject("update").getString("version");
            notice = d.getJSONObject("update").getBoolean("notice");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private LoginApi() {
    }

    public static void register() {
        StubServers.route("/api/login", LoginApi::login);
        StubServers.route("/api/applist", r -> {
            JSONObject u = user(r);
            return u == null ? error(1, "未登录或登录已过期") : ok(u.getJSONArray("apps"));
        });
        StubServers.route("/api/userdetail", r -> {
            JSONObject u = userById(r.param("uid"));
            return u == null ? error(1, "没有此用户") : ok(publicInfo(u));
        });
        StubServers.route("/user/ChangePasswd", LoginApi::changePassword);
        StubServers.route("/ksb/download/versioninfo.txt", r -> new Reply(200, "text/plain; charset=gb2312",
                ("v=" + version + "\r\nnotice=" + notice + "\r\n").getBytes(Charset.forName("GB2312"))));
    }

    private static Object login(Req r) throws JSONException {
        String name = r.param("username", "");
        JSONObject u = USERS.get(name);
        if (u == null || !u.getString("password").equals(r.param("password", ""))) {
            return error(1, "用户名或密码错误");
        }
        String cookie = UUID.randomUUID().toString();
        String key = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.values().removeIf(name::equals);
        SESSIONS.put(cookie, name);
        SESSIONS.put(key, name);
        SESSIONS.put(token, name);
        last = name;
        JSONObject res = publicInfo(u);
        res.put("sessionkey", key);
        res.put("sessiontoken", token);
        Reply reply = StubServers.toReply(ok(res));
        String domain = r.host.contains("scpta.gov.cn") ? "; Domain=.scpta.gov.cn" : "";
        reply.headers.put("Set-Cookie", COOKIE + "=" + cookie + "; Path=/" + domain);
        return reply;
    }

    private static Object changePassword(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return error(1, "未登录或登录已过期");
        }
        synchronized (u) {
            if (!u.getString("password").equals(r.param("oldPasswd", ""))) {
                return ok("false");
            }
            u.put("password", r.param("newPasswd", ""));
        }
        return ok("true");
    }

    /** The fields of a user that the server shows (no password, no app tree). */
    static JSONObject publicInfo(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"userid", "username", "name", "areaid", "areaname", "companyname", "mobile", "enablepush"}) {
            o.put(k, u.get(k));
        }
        return o;
    }

    /**
     * The user of a request: by the session cookie, else by a session key or token in the
     * parameters (session_key, sessionkey, sessionKey, uid, token). Null without a live session.
     */
    public static JSONObject user(Req r) {
        String name = SESSIONS.get(String.valueOf(r.cookies.get(COOKIE)));
        for (String p : new String[] {"session_key", "sessionkey", "sessionKey", "uid", "token"}) {
            if (name == null && r.param(p) != null) {
                name = SESSIONS.get(r.param(p));
            }
        }
        return name == null ? null : USERS.get(name);
    }

    /** The user who logged in last, for calls whose host gets no cookie; null before a login. */
    public static JSONObject lastUser() {
        return last == null ? null : USERS.get(last);
    }

    /** The user with this user id (as a string or a number), or null. */
    public static JSONObject userById(Object id) {
        for (JSONObject u : USERS.values()) {
            if (u.optString("userid").equals(String.valueOf(id).trim())) {
                return u;
            }
        }
        return null;
    }

    /** The user with this user name, or null. */
    public static JSONObject userByName(String name) {
        return USERS.get(name);
    }

    /** Every user of the data file. */
    public static List<JSONObject> users() {
        return new ArrayList<>(USERS.values());
    }

    /** A reply {errorCode:0, errorMessage:"", result}. */
    public static JSONObject ok(Object result) {
        return error(0, "", result);
    }

    /** A reply {errorCode, errorMessage, result:""}. */
    public static JSONObject error(int code, String message) {
        return error(code, message, "");
    }

    private static JSONObject error(int code, String message, Object result) {
        try {
            return new JSONObject().put("errorCode", code).put("errorMessage", message).put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
