/*
 * Stand-in for the exam server's file calls (not the real server): each user's files and the
 * files shared with them (seeded from data/files.json), the file list (UserFiles, paged; as the
 * app sends it, isSelf=true asks for the files sent to the user and false for the user's own),
 * the stored bytes (media?id=, icon=1 only for pictures), upload (uploadfile, multipart part
 * "upload", stored for the session's user), sharing a file with users (SysSet/PhoneFun.aspx
 * TypeID=3; other TypeIDs go to the module that registered the page before), and the older
 * v0.1 list and media calls UpLoad makes. SMS holds what the SMS gateway (NewsApi) was sent.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Req;

public final class FilesApi {
    /** The stored files: id, fileName, createUser (user id), createTime, sharedWith (user ids). */
    public static final List<JSONObject> FILES = new CopyOnWriteArrayList<>();
    static final Map<Integer, byte[]> BYTES = new ConcurrentHashMap<>();
    /** Every SMS the gateway (NewsApi's SMS/SendMsg.aspx) was asked to send: {tel, msg}. */
    public static final List<JSONObject> SMS = Collections.synchronizedList(new ArrayList<>());
    static final AtomicInteger NEXT = new AtomicInteger(1);

    private FilesApi() {
    }

    public static void register() throws Exception {
        JSONArray fs = StubServers.data("files").getJSONArray("files");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject s = fs.getJSONObject(i);
            JSONArray to = new JSONArray();
            for (int j = 0; j < s.getJSONArray("sharedWith").length(); j++) {
                to.put(LoginApi.userByName(s.getJSONArray("sharedWith").getString(j)).get("userid").toString());
            }
            byte[] b = s.has("base64") ? Base64.getDecoder().decode(s.getString("base64"))
                    : s.getString("text").getBytes(StandardCharsets.UTF_8);
            store(s.getString("fileName"), LoginApi.userByName(s.getString("owner")), b,
                    s.getString("createTime"), to);
        }
        StubServers.route("/api/UserFiles", FilesApi::list);
        StubServers.route("/api/media", r -> {
            JSONObject f = file(r.intParam("id", -1));
            if (f == null || ("1".equals(r.param("icon")) && f.getInt("fileType") != 1)) {
                return new StubServers.Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            }
            return BYTES.get(f.getInt("id"));
        });
        StubServers.route("/api/uploadfile", r -> {
            JSONObject u = LoginApi.user(r);
            if (u == null) {
                return LoginApi.error(1, "未登录或登录已过期");
            }
            if (!r.files.containsKey("upload")) {
                return LoginApi.error(2, "没有上传文件");
            }
            JSONObject f = store(r.fileNames.get("upload"), u, r.files.get("upload"),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), new JSONArray());
            return LoginApi.ok(new JSONObject().put("id", f.getInt("id")).put("fileName", f.getString("fileName"))
                    .put("path", f.getString("path")));
        });
        // the older v0.1 calls UpLoad makes: all own files (size in bytes), and media by Base64("id:name:size")
        StubServers.route("/v0.1/file/GetUserFiles", r -> {
            JSONObject u = LoginApi.user(r);
            if (u == null) {
                return LoginApi.error(1, "session_key无效");
            }
            JSONArray all = new JSONArray();
            for (JSONObject f : FILES) {
                if (String.valueOf(f.get("createUser")).equals(u.get("userid").toString())) {
                    all.put(new JSONObject(f.toString()).put("size", String.valueOf(BYTES.get(f.getInt("id")).length)));
                }
            }
            return LoginApi.ok(all);
        });
        StubServers.route("/v0.1/content/media", r -> {
            String id = new String(Base64.getDecoder().decode(r.param("id", "")), StandardCharsets.UTF_8).split(":")[0];
            JSONObject f = file(Integer.parseInt(id));
            return f == null ? new StubServers.Reply(404, "text/plain", new byte[0]) : BYTES.get(f.getInt("id"));
        });
        StubServers.Handler other = StubServers.ROUTES.get("/sysset/phonefun.aspx");
        StubServers.route("/SysSet/PhoneFun.aspx", r -> {
            if (r.intParam("TypeID", 0) != 3) {
                return other != null ? other.handle(r) : LoginApi.error(1, "不支持的请求");
            }
            JSONObject f = file(r.intParam("fileID", -1));
            if (f == null) {
                return LoginApi.error(1, "文件不存在");
            }
            String[] ids = r.param("UserLst", "").split(",");
            for (String id : ids) {
                if (LoginApi.userById(id) == null) {
                    return LoginApi.error(2, "没有此用户：" + id);
                }
            }
            for (String id : ids) {
                f.getJSONArray("sharedWith").put(id.trim());
            }
            return LoginApi.ok("");
        });
    }

    static JSONObject store(String name, JSONObject owner, byte[] bytes, String time, JSONArray sharedWith)
            throws Exception {
        int id = NEXT.getAndIncrement();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        int type = ext.matches("jpg|jpeg|png|gif|bmp") ? 1 : ext.matches("3gp|mp4") ? 2 : ext.equals("mp3") ? 3 : 0;
        JSONObject f = new JSONObject().put("id", id).put("fileName", name).put("path", "upload/" + name)
                .put("fileType", type).put("size", String.format("%.2fKB", bytes.length / 1024.0))
                .put("createUser", Integer.parseInt(owner.get("userid").toString())).put("createUsername", owner.getString("name"))
                .put("createTime", time).put("canopen", ext.matches("jpg|png|txt|doc|docx|xls|3gp|mp4|mp3") ? 1 : 0)
                .put("sharedWith", sharedWith);
        BYTES.put(id, bytes);
        FILES.add(f);
        return f;
    }

    static JSONObject file(int id) throws Exception {
        for (JSONObject f : FILES) {
            if (f.getInt("id") == id) {
                return f;
            }
        }
        return null;
    }

    private static Object list(Req r) throws Exception {
        JSONObject u = LoginApi.user(r);
        if (u == null) {
            return LoginApi.error(1, "未登录或登录已过期");
        }
        String me = u.get("userid").toString();
        boolean received = "true".equalsIgnoreCase(r.param("isSelf"));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject f : FILES) {
            boolean shared = f.getJSONArray("sharedWith").toString().contains("\"" + me + "\"");
            if (received ? shared : String.valueOf(f.get("createUser")).equals(me)) {
                mine.add(0, f);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject row : StubServers.page(mine, Math.max(0, r.intParam("page", 0)) + 1, Math.max(1, r.intParam("pageSize", 20)))) {
            JSONObject f = new JSONObject(row.toString());
            f.remove("sharedWith");
            page.put(f);
        }
        return LoginApi.ok(page);
    }
}
