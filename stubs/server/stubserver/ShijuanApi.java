/*
 * Stand-in for the servers behind staff, vehicles, exam papers, trackers, monitor devices and
 * the candidate check (not the real ones), seeded from data/shijuan.json:
 * - GPS server: the staff and vehicles of an area (GpsPhone_GR/GpsPlanAction.aspx) and the fixes
 *   of a person, vehicle or tracker (SysSet/PhoneFun.aspx TypeID=4, d=from or from,to in unix
 *   seconds); each track has fixes every few minutes up to now and goes on while it runs.
 * - Paper transport: the tasks and their trackers (api/devicepartlist, with a session) and a
 *   tracker's position (api/devicelocation).
 * - Paper tags: the scans the upload service and Beam post (sj/PhoneFun_Nfc.aspx SubmitTag and
 *   SubmitBoxTag, kept in SCANS; a code already posted for the same stage is refused) and the
 *   handover totals with their pick lists (KwglApis/ddgl/ReportTotal, getksmc/getkmmc/getkqmc/
 *   getsjfs, filtered by the names the app sends).
 * - Monitor devices: each user's monitor accounts (SysSet/PhoneFun.aspx TypeID=2 ControlID=428),
 *   and mobsvs.do, signed with the account (key = md5(un + t + md5(password))): getdevlist,
 *   getpiclist (10 a page), takepic (adds a picture) and setDefence (changes the device); the
 *   pictures are served at .../io/<device>/<n>/capture.jpg.
 * - The identity service (api/service, servid F0000039): a candidate by name, ID number and exam.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Reply;
import stubserver.StubServers.Req;

public final class ShijuanApi {
    static final JSONObject D = StubServers.data("shijuan");
    static final long LOADED = System.currentTimeMillis() / 1000;
    /** Every scan accepted: {fun, customer, code, type, time}. */
    public static final List<JSONObject> SCANS = Collections.synchronizedList(new ArrayList<>());
    /** Commands the monitor devices were sent: {deviceId, method, request}. */
    public static final List<JSONObject> COMMANDS = Collections.synchronizedList(new ArrayList<>());

    private ShijuanApi() {
    }

    public static void register() {
        StubServers.route("/GpsPhone_GR/GpsPlanAction.aspx", ShijuanApi::staff);
        StubServers.Handler other = StubServers.ROUTES.get("/sysset/phonefun.aspx");
        StubServers.route("/SysSet/PhoneFun.aspx", r -> {
            int type = r.intParam("TypeID", 0);
            if (type == 4) {
                return LoginApi.ok(fixes(r.param("DeviceID", ""), r.param("d", "")));
            }
            if (type == 2 && "428".equals(r.param("ControlID"))) {
                return accounts(r);
            }
            return other != null ? other.handle(r) : LoginApi.error(1, "不支持的请求");
        });
        StubServers.route("/api/devicepartlist", r -> LoginApi.user(r) == null
                ? LoginApi.error(1, "未登录或登录已过期") : LoginApi.ok(tasks()));
        StubServers.route("/api/devicelocation", r -> {
            JSONArray f = fixes(r.param("deviceid", ""), String.valueOf(System.currentTimeMillis() / 1000));
            if (f.length() == 0) {
                return LoginApi.error(1, "没有此设备的位置");
            }
            JSONObject last = f.getJSONObject(0);
            return LoginApi.ok(new JSONObject().put("lat", last.get("Latitude").toString())
                    .put("lng", last.get("Longitude").toString()));
        });
        StubServers.route("/sj/PhoneFun_Nfc.aspx", ShijuanApi::tag);
        StubServers.route("/KwglApis/ddgl/ReportTotal", r -> LoginApi.user(r) == null
                ? LoginApi.error(1, "未登录或登录已过期") : LoginApi.ok(totals(r)));
        String[][] picks = {{"getksmc", "ksmc"}, {"getkmmc", "kmmc"}, {"getkqmc", "kqmc"}, {"getsjfs", "sjfs"}};
        for (String[] p : picks) {
            StubServers.route("/KwglApis/ddgl/" + p[0], r -> LoginApi.user(r) == null
                    ? LoginApi.error(1, "未登录或登录已过期") : LoginApi.ok(distinct(p[1])));
        }
        StubServers.route("/mobsvs.do", ShijuanApi::monitor);
        StubServers.route("/capture.jpg", ShijuanApi::picture);
        StubServers.route("/api/service", ShijuanApi::identity);
    }

    static List<JSONObject> all(String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = D.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    // ---- staff, vehicles, tracks and trackers

    private static Object staff(Req r) throws Exception {
        int type = r.intParam("TypeID", 0);
        if (type != 1 && type != 2) {
            return LoginApi.error(1, "TypeID错误");
        }
        String area = r.param("Act", "");
        JSONArray out = new JSONArray();
        for (JSONObject p : all(type == 2 ? "staff" : "cars")) {
            if (("/" + p.getString("area") + "/").contains("/" + area + "/")) {
                JSONObject o = new JSONObject(p.toString());
                o.remove("area");
                out.put(o);
            }
        }
        return LoginApi.ok(out);
    }

    /** The fixes of a device: the last one up to "to" alone, or all in "from,to" (seconds). */
    static JSONArray fixes(String device, String d) throws Exception {
        JSONArray out = new JSONArray();
        String[] span = d.split(",");
        long from, to;
        try {
            from = Long.parseLong(span[0].trim());
            to = span.length > 1 ? Long.parseLong(span[1].trim()) : from;
        } catch (NumberFormatException e) {
            return out;
        }
        long now = System.currentTimeMillis() / 1000;
        boolean car = !device.startsWith("P");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (JSONObject t : all("tracks")) {
            if (!t.getString("device").equals(device)) {
                continue;
            }
            int every = t.getInt("every");
            long start = LOADED - (long) t.getInt("past") * every;
            for (int i = 0; start + (long) i * every <= Math.min(to, now); i++) {
                long at = start + (long) i * every;
                if (span.length > 1 && at < from) {
                    continue;
                }
                String lat = String.format("%.6f", t.getDouble("lat") + i * t.getDouble("dlat"));
                String lng = String.format("%.6f", t.getDouble("lng") + i * t.getDouble("dlng"));
                JSONObject o = car ? new JSONObject().put("Latitude", lat).put("Longitude", lng).put("CreatedOn", String.valueOf(at))
                        : new JSONObject().put("Lat", lat).put("Lng", lng).put("CreateOn", f.format(new Date(at * 1000)));
                if (span.length == 1) {
                    out = new JSONArray();
                }
                out.put(o);
            }
        }
        return out;
    }

    private static JSONArray tasks() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray out = new JSONArray();
        for (JSONObject t : all("tasks")) {
            out.put(new JSONObject(t.toString()).put("starttime", f.format(new Date((LOADED + t.getInt("start") * 60L) * 1000)))
                    .put("endtime", f.format(new Date((LOADED + t.getInt("end") * 60L) * 1000))));
        }
        return out;
    }

    // ---- paper tags and handover totals

    private static Object tag(Req r) throws Exception {
        String fun = r.param("Fun", "");
        if (!fun.equals("SubmitTag") && !fun.equals("SubmitBoxTag")) {
            return LoginApi.error(1, "不支持的操作");
        }
        if (LoginApi.userById(r.param("CustomerID", "")) == null) {
            return LoginApi.error(2, "用户不存在");
        }
        String[] pam = r.param("pam", "").split(",");
        boolean box = fun.equals("SubmitBoxTag");
        String code = pam[0];
        String type = box ? "0" : pam.length > 1 ? pam[1] : "";
        String time = pam[pam.length - 1];
        boolean codeOk = code.matches("[0-9]{6}") || (box ? code.matches("[0-9]{20,}") && (code.length() - 20) % 6 == 0
                : code.matches("[0-9]{64}"));
        if (!codeOk || pam.length != (box ? 2 : 3) || !type.matches("[0-4]") || !time.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d")) {
            return LoginApi.error(3, "标签数据格式错误");
        }
        synchronized (SCANS) {
            for (JSONObject s : SCANS) {
                if (s.getString("code").equals(code) && s.getString("type").equals(type)) {
                    return LoginApi.error(4, "该标签已于" + s.getString("time") + "扫描");
                }
            }
            SCANS.add(new JSONObject().put("fun", fun).put("customer", r.param("CustomerID")).put("code", code)
                    .put("type", type).put("time", time));
        }
        return LoginApi.ok(box ? "共" + (code.length() == 6 ? 1 : (code.length() - 20) / 6) + "袋" : "");
    }

    private static JSONArray totals(Req r) throws Exception {
        String[] keys = {"ksmc", "kmmc", "kqmc", "sjfs"};
        String field = r.param("Kvalue", "");
        String word = r.param("Kname", "");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : all("papers")) {
            boolean in = true;
            for (String k : keys) {
                in &= r.param(k, "").isEmpty() || r.param(k).equals(p.getString(k));
            }
            in &= word.isEmpty() || (field.isEmpty() ? p.toString().contains(word) : p.optString(field).contains(word));
            if (!in) {
                continue;
            }
            JSONObject sum = null;
            for (JSONObject s : rows) {
                if (s.getString("ksmc").equals(p.getString("ksmc")) && s.getString("kmmc").equals(p.getString("kmmc"))) {
                    sum = s;
                }
            }
            if (sum == null) {
                rows.add(new JSONObject().put("ksmc", p.getString("ksmc")).put("kmmc", p.getString("kmmc"))
                        .put("t", p.getInt("t")).put("jjc", p.getInt("jjc")));
            } else {
                sum.put("t", sum.getInt("t") + p.getInt("t")).put("jjc", sum.getInt("jjc") + p.getInt("jjc"));
            }
        }
        return new JSONArray(rows);
    }

    private static JSONArray distinct(String key) throws Exception {
        JSONArray out = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject p : all("papers")) {
            if (!seen.contains(p.getString(key))) {
                seen.add(p.getString(key));
                out.put(new JSONObject().put("id", String.valueOf(seen.size())).put("text", p.getString(key)));
            }
        }
        return out;
    }

    // ---- monitor accounts, devices and pictures

    private static Object accounts(Req r) throws Exception {
        if (LoginApi.userById(r.param("CustomerID", "")) == null) {
            return LoginApi.error(1, "没有此用户");
        }
        JSONArray out = new JSONArray();
        for (JSONObject a : all("monitorAccounts")) {
            out.put(new JSONObject(a.toString()).put("ControlID", "428").put("CustomerID", r.param("CustomerID"))
                    .put("DelFlag", "0").put("SelectDiv", ""));
        }
        return LoginApi.ok(out);
    }

    static String md5(String s) throws Exception {
        byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, b));
    }

    private static JSONObject reply(int code, String desc, Object result) throws Exception {
        return new JSONObject().put("errorCode", code).put("errorDesc", desc).put("result", result);
    }

    private static Object monitor(Req r) throws Exception {
        String un = r.param("un", "");
        JSONObject account = null;
        for (JSONObject a : all("monitorAccounts")) {
            if (a.getString("LoadUserName").equalsIgnoreCase(un)
                    && md5(un + r.param("t", "") + md5(a.getString("LoadUserPwd"))).equalsIgnoreCase(r.param("key", ""))) {
                account = a;
            }
        }
        if (account == null) {
            return reply(1, "账户或密码错误", "");
        }
        JSONObject q = new JSONObject(r.param("request", "{}"));
        int page = Math.max(1, q.optInt("pageNo", 1));
        String method = r.param("method", "");
        if (method.equals("getdevlist")) {
            JSONArray out = new JSONArray();
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject d : all("devices")) {
                if (d.getString("account").equals(account.getString("LoadUserName"))) {
                    mine.add(d);
                }
            }
            for (JSONObject d : StubServers.page(mine, page, 10)) {
                JSONObject o = new JSONObject(d.toString());
                o.remove("account");
                o.remove("pictures");
                out.put(o);
            }
            return reply(0, "", out);
        }
        JSONObject dev = null;
        for (JSONObject d : all("devices")) {
            if (d.getString("deviceId").equals(q.optString("deviceId"))
                    && d.getString("account").equals(account.getString("LoadUserName"))) {
                dev = d;
            }
        }
        if (dev == null) {
            return reply(2, "设备不存在", "");
        }
        synchronized (D) {
            if (method.equals("getpiclist")) {
                JSONArray out = new JSONArray();
                int n = dev.getInt("pictures");
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = n - (page - 1) * 10; i > Math.max(0, n - page * 10); i--) {
                    out.put(new JSONObject().put("picTime", f.format(new Date((LOADED - (n - i) * 600L) * 1000)))
                            .put("picType", i % 2 == 0 ? "布防告警" : "定时拍照")
                            .put("picUrl", "http://203.0.113.119/upload/io/" + dev.getString("deviceId") + "/" + i + "/capture.jpg"));
                }
                return reply(0, "", out);
            }
            COMMANDS.add(new JSONObject().put("deviceId", dev.getString("deviceId")).put("method", method).put("request", q));
            if (method.equals("takepic")) {
                if (dev.getString("deviceState").equals("离线")) {
                    return reply(3, "设备离线，无法拍照", "");
                }
                dev.put("pictures", dev.getInt("pictures") + Math.max(1, q.optInt("imgcount", 1)));
                return reply(0, "", "");
            }
            if (method.equals("setDefence")) {
                dev.put("defenceState", q.optString("isDefence", "0").equals("1") ? "1" : "0");
                return reply(0, "", "");
            }
        }
        return reply(4, "不支持的方法", "");
    }

    private static Object picture(Req r) throws Exception {
        String[] p = r.path.split("/");
        if (p.length < 4) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Math.abs((p[p.length - 3] + p[p.length - 2]).hashCode()) & 0xFFFFFF));
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return new Reply(200, "image/jpeg", out.toByteArray());
    }

    // ---- candidates

    private static Object identity(Req r) throws Exception {
        if (!"F0000039".equals(r.param("servid"))) {
            return new JSONObject().put("ret", 2).put("msg", "服务不存在").put("data", "");
        }
        for (JSONObject c : all("candidates")) {
            if (c.getString("idcard").equals(r.param("idcard")) && c.getString("examid").equals(r.param("examid"))) {
                if (!c.getString("name").equals(r.param("name"))) {
                    return new JSONObject().put("ret", 1).put("msg", "姓名与身份证号不符").put("data", "");
                }
                JSONArray rows = new JSONArray();
                JSONArray rs = c.getJSONArray("rows");
                for (int i = 0; i < rs.length(); i++) {
                    rows.put(new JSONObject().put("label", rs.getJSONArray(i).getString(0)).put("value", rs.getJSONArray(i).getString(1)));
                }
                return new JSONObject().put("ret", 0).put("msg", "").put("data", rows);
            }
        }
        return new JSONObject().put("ret", 0).put("msg", "").put("data", "[]");
    }
}
