/*
 * Stand-in for the exam server's news, web-link, address-book and urgent-notice calls (not the
 * real server), seeded from data/news.json: the news of each area and the administrators' news
 * (commonmng/noticelist/newslist, paged, newest first) with their bodies (api/newscontent), the
 * link tree (api/links) and the plain web pages it and the app menu open (shown only with a
 * session cookie), the address book (contactmng: personal groups of each user and public groups,
 * nested, with their members) and the platform SMS gateway (SMS/SendMsg.aspx, answers "success"
 * and records each message in FilesApi.SMS), and the urgent notices: the pushes a user received
 * (PushServer.PUSHES) as pushmsgapis/msgre/_mdetailList and _detail, which marks one as viewed.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Reply;
import stubserver.StubServers.Req;

public final class NewsApi {
    /** News: id, title, isadmin, areaid, ispic, picpath, adddate, addUserName, comment, commentAudit, body. */
    static final List<JSONObject> NEWS = new ArrayList<>();
    static JSONArray LINKS;
    static JSONObject PAGES;
    /** Address book: personal groups by user name, and the public groups. */
    static JSONObject PERSONAL;
    static JSONArray PUBLIC;
    /** Ids of the urgent notices their receiver has opened. */
    public static final Set<String> VIEWED = ConcurrentHashMap.newKeySet();

    private NewsApi() {
    }

    public static void register() throws Exception {
        JSONObject d = StubServers.data("news");
        for (Object n : list(d.getJSONArray("news"))) {
            NEWS.add((JSONObject) n);
        }
        NEWS.sort(Comparator.comparing((JSONObject n) -> n.optString("adddate")).reversed());
        LINKS = d.getJSONArray("links");
        PAGES = d.getJSONObject("pages");
        PERSONAL = d.getJSONObject("contacts").getJSONObject("personal");
        PUBLIC = d.getJSONObject("contacts").getJSONArray("public");
        StubServers.route("/commonmng/noticelist/newslist", NewsApi::newsList);
        StubServers.route("/api/newscontent", r -> {
            if (LoginApi.user(r) == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            for (JSONObject n : NEWS) {
                if (String.valueOf(n.getInt("id")).equals(r.param("newsid"))) {
                    return LoginApi.ok(n.getString("body"));
                }
            }
            return LoginApi.error(2, "公告不存在");
        });
        StubServers.route("/api/links", r -> LoginApi.user(r) == null
                ? LoginApi.error(1, "未登录或登录已过期") : LoginApi.ok(LINKS));
        for (java.util.Iterator<String> it = PAGES.keys(); it.hasNext();) {
            String path = it.next();
            JSONObject p = PAGES.getJSONObject(path);
            StubServers.route(path, r -> page(r, p.getString("title"), p.getString("html")));
        }
        StubServers.route("/app", r -> {
            JSONObject u = LoginApi.user(r);
            JSONObject app = u == null ? null : findApp(u.getJSONArray("apps"), r.param("appid", ""));
            return app == null ? page(r, "应用", null)
                    : page(r, app.getString("name"), "<p>" + app.getString("name") + "</p>");
        });
        StubServers.route("/contactmng/treelist_group", r -> {
            JSONArray groups = groupsOf(r);
            if (groups == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            String node = r.param("node", "root");
            JSONObject parent = node.equals("root") ? null : findGroup(groups, node);
            JSONArray level = node.equals("root") ? groups
                    : parent != null && parent.has("children") ? parent.getJSONArray("children") : new JSONArray();
            JSONArray out = new JSONArray();
            for (Object o : list(level)) {
                JSONObject g = (JSONObject) o;
                out.put(new JSONObject().put("id", g.getInt("id")).put("text", g.getString("text"))
                        .put("leaf", !g.has("children")).put("type", r.intParam("type", 1)));
            }
            return out;
        });
        StubServers.route("/contactmng/tree_group", r -> {
            JSONArray groups = groupsOf(r);
            if (groups == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            JSONArray out = new JSONArray();
            leaves(groups, out);
            return out;
        });
        StubServers.route("/contactmng/userByGroup", r -> {
            JSONArray groups = groupsOf(r);
            if (groups == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            JSONObject g = findGroup(groups, r.param("id", ""));
            if (g == null) {
                return LoginApi.error(2, "分组不存在");
            }
            String key = r.param("Kvalue", "");
            List<Object> found = new ArrayList<>();
            for (Object m : list(g.optJSONArray("members"))) {
                JSONObject p = (JSONObject) m;
                if (p.getString("c_UserName").contains(key) || p.getString("c_Mobile").contains(key)) {
                    found.add(p);
                }
            }
            return LoginApi.ok(page(found, r.intParam("page", 1), r.intParam("limit", 20))).put("total", found.size());
        });
        StubServers.route("/SMS/SendMsg.aspx", r -> {
            String tel = r.param("tel", ""), msg = r.param("msg", "");
            if (!tel.matches("1\\d{10}(,1\\d{10})*") || msg.trim().isEmpty()) {
                return "fail: bad number or empty message";
            }
            FilesApi.SMS.add(new JSONObject().put("tel", tel).put("msg", msg));
            return "success";
        });
        StubServers.route("/pushmsgapis/msgre/_mdetailList", r -> {
            JSONObject u = LoginApi.user(r);
            if (u == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            List<Object> mine = new ArrayList<>();
            for (JSONObject p : PushServer.PUSHES) {
                if (p.getString("to").equals(u.getString("username"))) {
                    mine.add(0, notice(p));
                }
            }
            return LoginApi.ok(page(mine, r.intParam("page", 1), r.intParam("limit", 20)));
        });
        StubServers.route("/pushmsgapis/msgre/_detail", r -> {
            JSONObject u = LoginApi.user(r);
            if (u == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            for (JSONObject p : PushServer.PUSHES) {
                if (String.valueOf(p.get("Id")).equals(r.param("id")) && p.getString("to").equals(u.getString("username"))) {
                    VIEWED.add(r.param("id"));
                    return LoginApi.error(0, p.getString("Message"));
                }
            }
            return LoginApi.error(2, "通知不存在");
        });
    }

    private static Object newsList(Req r) throws Exception {
        if (LoginApi.user(r) == null) {
            return LoginApi.error(1, "未登录或登录已过期");
        }
        boolean admin = "1".equals(r.param("isadmin"));
        List<Object> found = new ArrayList<>();
        for (JSONObject n : NEWS) {
            if (n.getBoolean("isadmin") == admin && (admin || n.getString("areaid").equals(r.param("areaid", "")))) {
                JSONObject row = new JSONObject(n.toString());
                row.remove("body");
                row.remove("areaid");
                found.add(row);
            }
        }
        return LoginApi.ok(page(found, r.intParam("page", 1), r.intParam("pagesize", 20)));
    }

    /** The items of a JSON array (none for null). */
    static List<Object> list(JSONArray a) throws Exception {
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.get(i));
        }
        return out;
    }

    /** One page (from 1) of a list. */
    static JSONArray page(List<Object> all, int page, int size) {
        return new JSONArray(StubServers.page(all, page, Math.max(1, size)));
    }

    /** A plain page for a session cookie; without one, a 401 page asking to log in. */
    static Reply page(Req r, String title, String html) throws Exception {
        JSONObject u = LoginApi.user(r);
        int status = u == null ? 401 : html == null ? 404 : 200;
        String body = u == null ? "<p>请先登录</p>" : html == null ? "<p>没有此页面</p>"
                : "<p>当前用户：" + u.getString("name") + "</p>" + html;
        return new Reply(status, "text/html; charset=utf-8", ("<html><head><title>" + title
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject findApp(JSONArray apps, String id) throws Exception {
        for (Object o : list(apps)) {
            JSONObject a = (JSONObject) o;
            JSONObject f = a.optString("id").equals(id) ? a
                    : a.optJSONArray("childs") == null ? null : findApp(a.getJSONArray("childs"), id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The groups of the request's type (1 personal, 2 public) its user sees; null without a session. */
    static JSONArray groupsOf(Req r) throws Exception {
        JSONObject u = LoginApi.user(r);
        if (u == null) {
            return null;
        }
        return r.intParam("type", 1) == 2 ? PUBLIC : PERSONAL.optJSONArray(u.getString("username")) == null
                ? new JSONArray() : PERSONAL.getJSONArray(u.getString("username"));
    }

    static JSONObject findGroup(JSONArray groups, String id) throws Exception {
        for (Object o : list(groups)) {
            JSONObject g = (JSONObject) o;
            JSONObject f = String.valueOf(g.getInt("id")).equals(id) ? g
                    : g.has("children") ? findGroup(g.getJSONArray("children"), id) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The groups that hold members, at any depth, as {id, text}. */
    static void leaves(JSONArray groups, JSONArray out) throws Exception {
        for (Object o : list(groups)) {
            JSONObject g = (JSONObject) o;
            if (g.has("members")) {
                out.put(new JSONObject().put("id", g.getInt("id")).put("text", g.getString("text")));
            }
            if (g.has("children")) {
                leaves(g.getJSONArray("children"), out);
            }
        }
    }

    /** A received push as an urgent notice: its text without the trailing reply flag, its sender's area. */
    static JSONObject notice(JSONObject p) throws Exception {
        JSONObject from = LoginApi.userByName(p.getString("from"));
        String m = p.getString("Message");
        return new JSONObject().put("Id", String.valueOf(p.get("Id")))
                .put("user", from == null ? p.getString("from") : from.getString("name"))
                .put("touser", p.getString("to"))
                .put("areaname", from == null ? "" : from.optString("areaname"))
                .put("compname", from == null ? "" : from.optString("companyname"))
                .put("Message", m.matches(".*[01]") ? m.substring(0, m.length() - 1) : m)
                .put("CreateOn", p.getString("CreateOn"))
                .put("sta", VIEWED.contains(String.valueOf(p.get("Id"))) ? "已查看" : "未查看");
    }
}
