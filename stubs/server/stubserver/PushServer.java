/*
 * Stand-in for the push server and the push web calls (not the real ones). The socket server
 * TuiSongService connects to (127.0.0.1:3000) reads the client's '#'-separated messages, which
 * carry no line end: login "10#appid#devid#mes" is answered "2#0", or "2#1" for an app id it does
 * not know; heartbeat "1#" is answered "1"; notify() sends a notice "3#devid#id#text" to a
 * logged-in device, and the delivered ("12#appid#devid#id#1") and read ("13#appid#devid#id#2")
 * receipts are recorded in RECEIPTS. Server lines end in "\n". The web calls: device
 * registration (SendMsgAsync/RegDev, token = md5(usercode+devno+ext)), the push list
 * (SysSetApis/PushMng/_PushList, reqType 2 received / 1 sent, page from 1, limit) and replies
 * (pushmsgapis/msgre/_Reply, stored as a notice from the replier to the sender, so it shows in
 * the sender's received list). App ids and pushes are seeded from data/push.json.
 */
package stubserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Req;

public final class PushServer {
    public static final int PORT = 3000;
    /** Pushes: Id, from and to (user names), Message (its last digit 1 = may be answered), CreateOn, sta. */
    public static final List<JSONObject> PUSHES = new CopyOnWriteArrayList<>();
    /** Registered devices by devno: usercode, ext (user id), jpushid. */
    public static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();
    /** Receipts by notice id: "sent", then "delivered", then "read". */
    public static final Map<String, String> RECEIPTS = new ConcurrentHashMap<>();
    /** Logged-in devices by device id. */
    static final Map<String, OutputStream> ONLINE = new ConcurrentHashMap<>();
    static final List<String> APPS = new ArrayList<>();
    static final AtomicInteger NEXT = new AtomicInteger(1);

    private PushServer() {
    }

    public static void register() throws Exception {
        JSONObject d = StubServers.data("push");
        for (int i = 0; i < d.getJSONArray("apps").length(); i++) {
            APPS.add(d.getJSONArray("apps").getString(i));
        }
        JSONArray ps = d.getJSONArray("pushes");
        for (int i = 0; i < ps.length(); i++) {
            PUSHES.add(ps.getJSONObject(i).put("Id", NEXT.getAndIncrement()).put("sta", "0"));
        }
        StubServers.route("/SendMsgAsync/RegDev", PushServer::regDev);
        StubServers.route("/SysSetApis/PushMng/_PushList", PushServer::list);
        StubServers.route("/pushmsgapis/msgre/_Reply", PushServer::reply);
        ServerSocket ss = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket s = ss.accept();
                daemon(() -> serve(s));
            }
        });
    }

    interface Job {
        void run() throws Exception;
    }

    static void daemon(Job j) {
        Thread t = new Thread(() -> {
            try {
                j.run();
            } catch (Exception ignored) {
                // the client went away
            }
        }, "stub-push");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            String[] f = new String(buf, 0, n, StandardCharsets.UTF_8).split("#", -1);
            int i = 0;
            while (i < f.length && !f[i].isEmpty()) {
                String t = f[i];
                if (t.equals("1")) {
                    send(out, "1");
                    i++;
                } else if (t.equals("10") && i + 3 < f.length) {
                    boolean known = APPS.contains(f[i + 1]);
                    if (known) {
                        ONLINE.put(f[i + 2], out);
                    }
                    send(out, "2#" + (known ? 0 : 1));
                    i = f.length;
                } else if ((t.equals("12") || t.equals("13")) && i + 4 < f.length) {
                    RECEIPTS.put(f[i + 3], t.equals("12") ? "delivered" : "read");
                    // the flag's one digit may run into the next message ("…#113#…")
                    f[i + 4] = f[i + 4].substring(1);
                    i += 4;
                } else {
                    break;
                }
            }
        }
    }

    private static void send(OutputStream out, String line) throws Exception {
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends a notice to a logged-in device; returns its id, or -1 when the device is not online. */
    public static int notify(String devid, String text) {
        OutputStream out = ONLINE.get(devid);
        if (out == null) {
            return -1;
        }
        int id = NEXT.getAndIncrement();
        RECEIPTS.put(String.valueOf(id), "sent");
        try {
            send(out, "3#" + devid + "#" + id + "#" + text);
        } catch (Exception e) {
            ONLINE.remove(devid);
            return -1;
        }
        return id;
    }

    /** The devices logged in to the socket server. */
    public static List<String> online() {
        return new ArrayList<>(ONLINE.keySet());
    }

    private static Object regDev(Req r) throws Exception {
        String app = r.param("usercode", ""), dev = r.param("devno", ""), ext = r.param("ext", "");
        if (!APPS.contains(app)) {
            return LoginApi.error(1, "未定义企业id");
        }
        if (dev.isEmpty() || !md5(app + dev + ext).equals(r.param("token"))) {
            return LoginApi.error(2, "设备验证失败");
        }
        DEVICES.put(dev, new JSONObject().put("usercode", app).put("ext", ext).put("jpushid", r.param("jpushid", "")));
        return LoginApi.ok("");
    }

    private static Object list(Req r) throws Exception {
        JSONObject u = LoginApi.user(r);
        if (u == null) {
            return LoginApi.error(1, "未登录或登录已过期");
        }
        String me = u.getString("username");
        boolean sent = r.intParam("reqType", 2) == 1;
        String content = r.param("content", "");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : PUSHES) {
            if (me.equals(p.getString(sent ? "from" : "to")) && p.getString("Message").contains(content)) {
                mine.add(0, p);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject p : StubServers.page(mine, r.intParam("page", 1), Math.max(1, r.intParam("limit", 20)))) {
            page.put(new JSONObject().put("Id", p.getInt("Id")).put("Message", p.getString("Message"))
                    .put("CreateOn", p.getString("CreateOn")).put("sta", p.getString("sta"))
                    .put("sendUser", nameOf(p.getString("from"))).put("receiveUser", nameOf(p.getString("to"))));
        }
        return LoginApi.ok(page);
    }

    private static Object reply(Req r) throws Exception {
        JSONObject u = LoginApi.user(r);
        if (u == null) {
            return LoginApi.error(1, "未登录或登录已过期");
        }
        JSONObject p = null;
        for (JSONObject q : PUSHES) {
            if (String.valueOf(q.getInt("Id")).equals(r.param("id"))) {
                p = q;
            }
        }
        if (p == null || !p.getString("to").equals(u.getString("username")) || !p.getString("Message").endsWith("1")) {
            return LoginApi.error(2, "该消息不能回复");
        }
        if (r.param("msg", "").trim().isEmpty()) {
            return LoginApi.error(3, "回复内容为空");
        }
        PUSHES.add(new JSONObject().put("Id", NEXT.getAndIncrement()).put("from", u.getString("username"))
                .put("to", p.getString("from")).put("Message", "回复：" + r.param("msg").trim() + "0")
                .put("CreateOn", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).put("sta", "0"));
        p.put("sta", "1");
        return LoginApi.ok("");
    }

    private static String nameOf(String username) throws Exception {
        JSONObject u = LoginApi.userByName(username);
        return u == null ? username : u.getString("name");
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
