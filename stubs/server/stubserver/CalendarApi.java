/*
 * Stand-in for the exam server's calendar, plan and tracking calls (not the real server), routed
 * by path on every host the app names: the exam days of a month and the exams of a day
 * (kwglapi/Interface/list), the user's own plans (calendardays, calendars, addoreditcalendar,
 * deletecalendar), the exam area and site tree with coordinates (examareas, of an exam or, with
 * none named, all sites; isLeafByAreaId),
 * paper-transport plans (examplans, planlist, planinfo), vehicles (trackcars) and their GPS
 * tracks (points, trackcarlastpoint, gps.aspx), and the portal's site search page (TrsModify:
 * an exam's sites by name). Seeded from stubs/server/data/calendar.json;
 * plans change with the saves. A track only has the fixes up to the time of the request.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Req;

public final class CalendarApi {
    static JSONArray areas, sites, exams, plans, transport, devices, trackcars;
    static int nextPlanId = 100;

    private CalendarApi() {
    }

    public static synchronized void load() throws Exception {
        JSONObject d = StubServers.data("calendar");
        areas = d.getJSONArray("areas");
        sites = d.getJSONArray("sites");
        exams = d.getJSONArray("exams");
        plans = d.getJSONArray("plans");
        transport = d.getJSONArray("transport");
        devices = d.getJSONArray("devices");
        trackcars = d.getJSONArray("trackcars");
        for (JSONObject p : list(plans)) {
            p.put("StartTime", minute(p.getString("StartTime")));
            p.put("EndTime", minute(p.getString("EndTime")));
        }
    }

    public static void register() throws Exception {
        load();
        StubServers.route("/kwglapi/Interface/list", CalendarApi::examCalendar);
        StubServers.route("/api/calendardays", r -> {
            String u = user(r);
            return u == null ? LoginApi.error(1, "未登录") : LoginApi.ok(planDays(u, r.param("date", "")));
        });
        StubServers.route("/api/calendars", r -> {
            String u = user(r);
            return u == null ? LoginApi.error(1, "未登录") : LoginApi.ok(new JSONArray(plansOn(u, r.param("date", ""))));
        });
        StubServers.route("/api/addoreditcalendar", CalendarApi::savePlan);
        StubServers.route("/api/deletecalendar", CalendarApi::deletePlan);
        StubServers.route("/api/examareas", CalendarApi::examAreas);
        StubServers.route("/kdinfo/isLeafByAreaId", r -> LoginApi.ok(new JSONArray().put(
                new JSONObject().put("isLeaf", where(areas, "parentid", r.param("areaid", "")).isEmpty()))));
        StubServers.route("/api/examplans", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject e : list(exams)) {
                rows.add(new JSONObject().put("id", e.getInt("id")).put("title", e.getString("title"))
                        .put("createon", minute(e.getString("createon"))).put("createuser", e.getString("createuser")));
            }
            return LoginApi.ok(page(rows, r.intParam("page", 1)));
        });
        StubServers.route("/api/planlist", CalendarApi::planList);
        StubServers.route("/api/planinfo", CalendarApi::planInfo);
        StubServers.route("/api/trackcars", r -> LoginApi.ok(trackcars));
        StubServers.route("/api/points", CalendarApi::points);
        StubServers.route("/api/trackcarlastpoint", r -> {
            List<JSONObject> fixes = track(r.param("device", ""), 0, now());
            if (fixes.isEmpty()) {
                return LoginApi.ok("");
            }
            JSONObject f = fixes.get(fixes.size() - 1);
            return LoginApi.ok(new JSONObject().put("lat", f.getDouble("lat")).put("lng", f.getDouble("lng"))
                    .put("lasttime", f.getLong("time") / 1000));
        });
        StubServers.route("/gps.aspx", CalendarApi::gps);
        StubServers.route("/OmWebService/servlet/TrsModify", CalendarApi::siteQuery);
    }

    // ---- exams and the area tree ----

    private static Object examCalendar(Req r) throws Exception {
        String time = r.param("time", "");
        String area = r.param("AreaId", "");
        if (time.isEmpty() || area.isEmpty() || find(areas, area) == null) {
            return LoginApi.error(1, "参数错误");
        }
        Date day = new SimpleDateFormat("yyyy-M-d", Locale.US).parse(time);
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        if ("1".equals(r.param("isWhat"))) {
            JSONArray rows = new JSONArray();
            for (JSONObject e : list(exams)) {
                if (related(e.getString("areaid"), area) && covers(e, c)) {
                    rows.put(new JSONObject().put("id", e.getString("id")).put("title", e.getString("title")));
                }
            }
            return LoginApi.ok(rows);
        }
        StringBuilder days = new StringBuilder();
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= max; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            for (JSONObject e : list(exams)) {
                if (related(e.getString("areaid"), area) && covers(e, c)) {
                    days.append(days.length() == 0 ? "" : ",").append(d);
                    break;
                }
            }
        }
        return LoginApi.ok(days.length() == 0 ? new JSONArray() : new JSONArray().put(new JSONObject().put("day", days)));
    }

    private static boolean covers(JSONObject exam, Calendar day) throws Exception {
        String d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        return minute(exam.getString("start")).substring(0, 10).compareTo(d) <= 0
                && minute(exam.getString("end")).substring(0, 10).compareTo(d) >= 0;
    }

    /** True when one area is the other or lies above or below it. */
    static boolean related(String a, String b) throws Exception {
        return under(a, b) || under(b, a);
    }

    /** True when area (or site) id lies in the subtree of the area top. */
    static boolean under(String id, String top) throws Exception {
        JSONObject n = find(sites, id) != null ? find(sites, id) : find(areas, id);
        for (int guard = 0; n != null && guard < 20; guard++) {
            if (n.getString("id").equals(top)) {
                return true;
            }
            n = find(areas, n.getString("parentid"));
        }
        return false;
    }

    private static Object examAreas(Req r) throws Exception {
        JSONObject exam = find(exams, r.param("id", ""));
        JSONObject parent = find(areas, r.param("pid", ""));
        if (exam == null && !r.param("id", "").isEmpty()) {
            return LoginApi.error(1, "没有此考试");
        }
        JSONObject res = new JSONObject().put("parent", JSONObject.NULL).put("childs", new JSONArray());
        if (parent == null) {
            return LoginApi.ok(res);
        }
        res.put("parent", node(parent, "0"));
        JSONArray examSites = exam != null ? exam.getJSONArray("sites") : new JSONArray();
        for (int i = 0; exam == null && i < sites.length(); i++) {
            examSites.put(sites.getJSONObject(i).getString("id")); // no exam named: every site
        }
        for (JSONObject a : where(areas, "parentid", parent.getString("id"))) {
            for (int i = 0; i < examSites.length(); i++) {
                if (under(examSites.getString(i), a.getString("id"))) {
                    res.getJSONArray("childs").put(node(a, "0"));
                    break;
                }
            }
        }
        for (JSONObject s : where(sites, "parentid", parent.getString("id"))) {
            if (examSites.toString().contains("\"" + s.getString("id") + "\"")) {
                res.getJSONArray("childs").put(node(s, "1"));
            }
        }
        return LoginApi.ok(res);
    }

    /** TrsModify: a plain page of the sites whose name holds the part before '*', of the exam the part after names. */
    private static Object siteQuery(Req r) throws Exception {
        String[] q = (r.param("queryString", "") + "*").split("\\*", 3);
        StringBuilder rows = new StringBuilder();
        for (JSONObject e : list(exams)) {
            if (!q[1].isEmpty() && e.getString("title").contains(q[1])) {
                for (JSONObject s : list(sites)) {
                    if (s.getString("name").contains(q[0]) && e.getJSONArray("sites").toString().contains("\"" + s.getString("id") + "\"")) {
                        rows.append("<tr><td>").append(s.getString("name")).append("</td><td>")
                                .append(find(areas, s.getString("parentid")).getString("name")).append("</td><td>")
                                .append(e.getString("title")).append("</td></tr>");
                    }
                }
            }
        }
        return "<html><head><title>考点查询</title></head><body><h3>考点查询：" + q[0] + "（" + q[1] + "）</h3>"
                + (rows.length() == 0 ? "<p>没有符合条件的考点</p>" : "<table><tr><th>考点</th><th>考区</th><th>考试</th></tr>" + rows + "</table>")
                + "</body></html>";
    }

    private static JSONObject node(JSONObject n, String kd) throws Exception {
        return new JSONObject().put("id", n.getString("id")).put("name", n.getString("name"))
                .put("parentid", n.getString("parentid")).put("lat", n.getDouble("lat"))
                .put("lng", n.getDouble("lng")).put("kd", kd);
    }

    // ---- personal plans ----

    private static String user(Req r) throws Exception {
        JSONObject u = LoginApi.user(r);
        if (u == null) {
            u = LoginApi.lastUser();
        }
        return u == null ? null : u.getString("username");
    }

    private static boolean mine(JSONObject plan, String user) throws Exception {
        return plan.getString("user").equals("*") || plan.getString("user").equals(user);
    }

    private static JSONArray planDays(String user, String month) throws Exception {
        JSONArray days = new JSONArray();
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyy-M", Locale.US).parse(month));
        } catch (Exception e) {
            return days;
        }
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= max; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            if (!plansOn(user, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime())).isEmpty()) {
                days.put(d);
            }
        }
        return days;
    }

    private static synchronized List<JSONObject> plansOn(String user, String day) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        try {
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("yyyy-M-d", Locale.US).parse(day));
        } catch (Exception e) {
            return out;
        }
        for (JSONObject p : list(plans)) {
            if (mine(p, user) && p.getString("StartTime").substring(0, 10).compareTo(day) <= 0
                    && p.getString("EndTime").substring(0, 10).compareTo(day) >= 0) {
                JSONObject row = new JSONObject(p.toString());
                row.remove("user");
                for (String k : new String[] {"MasterId", "CalendarType", "Category", "InstanceType", "UPAccount", "UPName",
                        "UPTime", "RecurringRule", "LoopTime", "LastSendTime", "LastSendResult"}) {
                    row.put(k, p.optString(k, ""));
                }
                out.add(row);
            }
        }
        return out;
    }

    private static synchronized Object savePlan(Req r) throws Exception {
        String user = user(r);
        if (user == null) {
            return LoginApi.error(1, "未登录");
        }
        String subject = r.param("Subject", "").trim();
        boolean allDay = Boolean.parseBoolean(r.param("IsAllDayEvent", "false"));
        String start = when(r.param("stpartdate", ""), allDay ? "00:00" : r.param("stparttime", ""));
        String end = when(r.param("etpartdate", ""), allDay ? "23:59" : r.param("etparttime", ""));
        if (subject.isEmpty()) {
            return LoginApi.error(1, "请输入主题内容");
        }
        if (start == null || end == null) {
            return LoginApi.error(1, "时间格式错误");
        }
        if (start.compareTo(end) > 0) {
            return LoginApi.error(1, "开始时间晚于结束时间");
        }
        JSONObject plan = find(plans, "Id", r.param("id", "0"));
        if (plan == null || !mine(plan, user)) {
            if (!"0".equals(r.param("id", "0"))) {
                return LoginApi.error(1, "计划安排不存在");
            }
            plan = new JSONObject().put("Id", String.valueOf(nextPlanId++)).put("user", user);
            plans.put(plan);
        }
        boolean sms = Boolean.parseBoolean(r.param("IsSmsNotice", "false"));
        String send = sms ? when(r.param("sdpartdate", ""), r.param("sdparttime", "")) : null;
        int unit = sms ? r.intParam("datepartunit", 0) : 0;
        plan.put("Subject", subject).put("Location", r.param("Location", "")).put("Description", r.param("Description", ""))
                .put("StartTime", start).put("EndTime", end).put("IsAllDayEvent", String.valueOf(allDay))
                .put("IsSmsNotice", String.valueOf(sms)).put("smsSendTime", send == null ? "" : send)
                .put("smsMobile", sms ? r.param("smsMobile", "") : "").put("SmsHours", sms ? r.param("smstime", "0") : "0")
                .put("DatePartUnit", String.valueOf(unit)).put("IsLoop", String.valueOf(unit != 0));
        return LoginApi.ok(plan.getString("Id"));
    }

    private static synchronized Object deletePlan(Req r) throws Exception {
        String user = user(r);
        JSONObject plan = find(plans, "Id", r.param("id", ""));
        if (user == null || plan == null || !mine(plan, user)) {
            return LoginApi.error(1, "计划安排不存在");
        }
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i) == plan) {
                plans.remove(i);
                break;
            }
        }
        return LoginApi.ok("");
    }

    /** "2026-3-7" and "9:5" (or "09:05") as "2026-03-07 09:05"; null when either fails. */
    static String when(String date, String time) {
        try {
            Date d = new SimpleDateFormat("yyyy-M-d H:m", Locale.US).parse(date.trim() + " " + time.trim());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- paper transport and vehicles ----

    private static Object planList(Req r) throws Exception {
        String exam = r.param("examid", r.param("id", ""));
        String aid = r.param("aid", "0");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : list(transport)) {
            if (t.getString("examid").equals(exam) && ("0".equals(aid) || under(t.getString("site"), aid)
                    || t.getString("site").equals(aid))) {
                JSONObject row = new JSONObject(t.toString());
                row.remove("examid");
                row.remove("site");
                rows.add(row);
            }
        }
        return LoginApi.ok(page(rows, r.intParam("page", 1)));
    }

    private static Object planInfo(Req r) throws Exception {
        JSONObject t = find(transport, r.param("id", ""));
        JSONObject dev = t == null ? null : find(devices, "deviceid", t.getString("device"));
        if (dev == null) {
            return LoginApi.ok(new JSONObject());
        }
        return LoginApi.ok(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("shiproute"))
                .put("start", t.getString("sourcecompany")).put("starttime", at(dev.getString("start")) / 1000)
                .put("endtime", at(dev.getString("end")) / 1000));
    }

    private static Object points(Req r) throws Exception {
        long t1, t2;
        try {
            t1 = Long.parseLong(r.param("time1", "").trim()) * 1000;
            t2 = Long.parseLong(r.param("time2", "").trim()) * 1000;
        } catch (NumberFormatException e) {
            return LoginApi.error(1, "时间参数错误");
        }
        JSONArray rows = new JSONArray();
        for (JSONObject f : track(r.param("deviceId", ""), t1, Math.min(t2, now()))) {
            rows.put(new JSONObject().put("deviceid", f.getString("device")).put("lat", f.getDouble("lat"))
                    .put("lng", f.getDouble("lng")).put("createdon", f.getLong("time") / 1000));
        }
        return LoginApi.ok(rows);
    }

    /** gps.aspx: the bare array of the device's fixes from d on ("yyyy-MM-dd,HH:mm:ss" or "yy-MM-dd,HH:mm:ss"). */
    private static Object gps(Req r) throws Exception {
        String d = r.param("d", "").trim();
        long from = 0;
        for (String f : new String[] {"yyyy-MM-dd,HH:mm:ss", "yy-MM-dd,HH:mm:ss"}) {
            try {
                if (!d.isEmpty() && (d.indexOf('-') == 4) == f.startsWith("yyyy")) {
                    from = new SimpleDateFormat(f, Locale.US).parse(d).getTime();
                }
            } catch (Exception e) {
                // try the other form
            }
        }
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray rows = new JSONArray();
        for (JSONObject f : track(r.param("DeviceID", ""), from, now())) {
            String t = out.format(new Date(f.getLong("time")));
            rows.put(new JSONObject().put("id", f.getInt("id")).put("DeviceID", f.getString("device"))
                    .put("Latitude", String.valueOf(f.getDouble("lat"))).put("Longitude", String.valueOf(f.getDouble("lng")))
                    .put("State", "1").put("ErrCode", "0").put("speed", "40").put("Direction", "0")
                    .put("CreatedOn", t).put("GST", t));
        }
        return rows;
    }

    /** The device's fixes, a minute apart along its waypoints, with times in [from, to]. */
    static List<JSONObject> track(String device, long from, long to) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject dev = find(devices, "deviceid", device);
        if (dev == null) {
            return out;
        }
        long start = at(dev.getString("start")), end = at(dev.getString("end"));
        JSONArray w = dev.getJSONArray("waypoints");
        int n = (int) ((end - start) / 60000);
        for (int i = 0; i <= n; i++) {
            long t = start + i * 60000L;
            if (t < from || t > to) {
                continue;
            }
            double pos = n == 0 ? 0 : (double) i / n * (w.length() - 1);
            int seg = Math.min((int) pos, w.length() - 2);
            double f = pos - seg;
            JSONArray a = w.getJSONArray(seg), b = w.getJSONArray(seg + 1);
            out.add(new JSONObject().put("id", i + 1).put("device", device).put("time", t)
                    .put("lat", Math.round((a.getDouble(0) + (b.getDouble(0) - a.getDouble(0)) * f) * 1e6) / 1e6)
                    .put("lng", Math.round((a.getDouble(1) + (b.getDouble(1) - a.getDouble(1)) * f) * 1e6) / 1e6));
        }
        return out;
    }

    // ---- helpers ----

    private static final long LOADED = System.currentTimeMillis() / 60000 * 60000;

    static long now() {
        return System.currentTimeMillis();
    }

    /** "@now-1d+2h" as a time from the moment of loading; "@day+1 09:00" as that day at that time. */
    static long at(String v) throws Exception {
        if (v.startsWith("@day")) {
            Matcher m = Pattern.compile("@day([+-]\\d+) (\\d+):(\\d+)").matcher(v);
            m.matches();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(LOADED);
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
            return c.getTimeInMillis();
        }
        long t = LOADED;
        Matcher m = Pattern.compile("([+-]\\d+)([mhd])").matcher(v);
        while (m.find()) {
            t += Long.parseLong(m.group(1)) * (m.group(2).equals("m") ? 60000L : m.group(2).equals("h") ? 3600000L : 86400000L);
        }
        return t;
    }

    static String minute(String v) throws Exception {
        return v.startsWith("@") ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(at(v))) : v;
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    static List<JSONObject> where(JSONArray a, String key, String value) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(a)) {
            if (o.optString(key).equals(value)) {
                out.add(o);
            }
        }
        return out;
    }

    static JSONObject find(JSONArray a, String id) throws Exception {
        return find(a, "id", id);
    }

    static synchronized JSONObject find(JSONArray a, String key, String value) throws Exception {
        List<JSONObject> l = where(a, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Page (from 1) of ten rows. */
    static JSONArray page(List<JSONObject> rows, int page) throws Exception {
        return new JSONArray(StubServers.page(rows, page, 10));
    }
}
