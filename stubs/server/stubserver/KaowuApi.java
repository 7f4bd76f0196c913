/*
 * Stand-in for the exam server's KwglApi (not the real one): exam-site information (kdInfo/...:
 * years, exam types, exams, subjects, site reports, absences, violations and their codes, files,
 * statistics and search), exam sites and their arrangements (kaodianSetting/..., kaodiananpai/...)
 * and subjects (subject/...), on every host the app names (routed by path). State in memory,
 * seeded from stubs/server/data/kaowu.json; dates written "@now+2h" there are taken from the
 * time of loading. Replies are {errorCode, errorMessage, result}, ListByTree a bare array.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KaowuApi {
    static JSONArray years, types, examTypes, codes, exams, subjects, sites, reports, violations, files, staff, staffPlans;
    static JSONObject areas;

    private KaowuApi() {
    }

    public static synchronized void load() throws Exception {
        JSONObject d = StubServers.data("kaowu");
        resolveDates(d);
        years = d.getJSONArray("years");
        types = d.getJSONArray("types");
        examTypes = d.getJSONArray("examTypes");
        codes = d.getJSONArray("codes");
        areas = d.getJSONObject("areas");
        exams = d.getJSONArray("exams");
        subjects = d.getJSONArray("subjects");
        sites = d.getJSONArray("sites");
        reports = d.getJSONArray("reports");
        violations = d.getJSONArray("violations");
        files = d.getJSONArray("files");
        staff = d.getJSONArray("staff");
        staffPlans = d.getJSONArray("staffPlans");
    }

    public static void register() throws Exception {
        load();
        String k = "/KwglApi/kdInfo/", s = "/KwglApi/kaodianSetting/", a = "/KwglApi/kaodiananpai/", m = "/KwglApi/subject/";
        StubServers.route(s + "ListByTree", r -> tree(r, r.param("node", "root")));
        StubServers.route(k + "getKsYear", r -> ok(years));
        StubServers.route(k + "getKsType", r -> ok(types));
        StubServers.route(k + "getExamType", r -> ok(examTypes));
        StubServers.route(k + "getExamNameList", KaowuApi::examNames);
        StubServers.route(k + "getExamSubjectList", KaowuApi::subjectNames);
        StubServers.route(k + "getkaodianList", KaowuApi::siteNames);
        StubServers.route(k + "shangbao_weijicode", KaowuApi::violationCodes);
        StubServers.route(k + "shangbaoList", KaowuApi::reportList);
        StubServers.route(k + "updateKdcontainKs", KaowuApi::reportAbsent);
        StubServers.route(k + "shangbao_weijiList", r -> ok(violationsOf(r.param("Id", ""))));
        StubServers.route(k + "addweijiInfo", r -> saveViolation(r, null));
        StubServers.route(k + "editweijiInfo", r -> saveViolation(r, find(violations, "Id", r.param("Id", ""))));
        StubServers.route(k + "deleteweijiInfo", r -> delete(violations, "Id", r.param("Id", ""), "违纪记录不存在"));
        StubServers.route(k + "shangbao_fileList", KaowuApi::fileList);
        StubServers.route(k + "kdInfotongjiKmInfo", KaowuApi::subjectInfo);
        StubServers.route(k + "kdInfotongjiList", r -> ok(totals(r, false)));
        StubServers.route(k + "kdInfotongjiListSum", r -> ok(totals(r, true)));
        StubServers.route(k + "quekaoList", r -> search(r, 0));
        StubServers.route(k + "weijiList", r -> search(r, 1));
        StubServers.route(k + "kaodianList", r -> search(r, 2));
        StubServers.route(s + "list", KaowuApi::siteList);
        StubServers.route(s + "addkaodian", r -> saveSite(r, null));
        StubServers.route(s + "editkaodian", r -> saveSite(r, find(sites, "Id", r.param("Id", ""))));
        StubServers.route(s + "deletekaodian", r -> delete(sites, "Id", r.param("Id", ""), "考点不存在"));
        StubServers.route(s + "Tongjilist", KaowuApi::siteStatistics);
        StubServers.route(a + "listByExam", KaowuApi::arrangements);
        StubServers.route(a + "EditOrCreateExam", KaowuApi::saveArrangement);
        StubServers.route(a + "deleteExam", r -> delete(reports, "id", r.param("Id", ""), "考试安排不存在"));
        StubServers.route(a + "listByPerson", r -> ok(staffOf(r.param("Id", ""), false)));
        StubServers.route(a + "listByArPerson", r -> ok(staffOf(r.param("Id", ""), true)));
        StubServers.route(a + "EditOrCreatePerson", KaowuApi::saveStaffPlan);
        StubServers.route(a + "deletePerson", r -> delete(staffPlans, "Id", r.param("Id", ""), "人员安排不存在"));
        StubServers.route(m + "list", r -> ok(page(r, exams)));
        StubServers.route(m + "ListBySubject", r -> ok(page(r, where(subjects, "KsInfo_Id", r.param("id", "")))));
        StubServers.route(m + "EditOrCreate", KaowuApi::saveSubject);
        StubServers.route(m + "deleteSubject", r -> delete(subjects, "Id", r.param("Id", ""), "科目不存在"));
    }

    // ---- replies and lookups

    static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("result", result);
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("errorCode", 1).put("errorMessage", message).put("result", new JSONArray());
    }

    static String now() throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** "@now-1h", "@now+30d+2h": minutes, hours and days from now, to the minute. */
    static void resolveDates(Object o) throws Exception {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            List<String> keys = new ArrayList<>();
            for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
                keys.add(it.next());
            }
            for (String key : keys) {
                Object v = j.get(key);
                if (v instanceof String && ((String) v).startsWith("@now")) {
                    long t = System.currentTimeMillis() / 60000 * 60000;
                    Matcher mt = Pattern.compile("([+-]\\d+)([mhd])").matcher((String) v);
                    while (mt.find()) {
                        long unit = mt.group(2).equals("m") ? 60000L : mt.group(2).equals("h") ? 3600000L : 86400000L;
                        t += Long.parseLong(mt.group(1)) * unit;
                    }
                    j.put(key, new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US).format(new Date(t)));
                } else {
                    resolveDates(v);
                }
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                resolveDates(((JSONArray) o).get(i));
            }
        }
    }

    static JSONObject find(JSONArray list, String key, Object value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(String.valueOf(value))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    static List<JSONObject> where(JSONArray list, String key, Object value) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(String.valueOf(value))) {
                out.add(list.getJSONObject(i));
            }
        }
        return out;
    }

    static List<JSONObject> all(JSONArray list) throws Exception {
        return where(list, "", "");
    }

    static int nextId(JSONArray list, String key) throws Exception {
        int max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).optInt(key));
        }
        return max + 1;
    }

    static synchronized JSONObject delete(JSONArray list, String key, String id, String missing) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(id)) {
                list.remove(i);
                return ok(new JSONArray());
            }
        }
        return fail(missing);
    }

    /** The page the request asks for (page from 1, pagesize 20 unless given). */
    static JSONArray page(StubServers.Req r, Iterable<?> rows) throws Exception {
        List<Object> all = new ArrayList<>();
        rows.forEach(all::add);
        return new JSONArray(StubServers.page(all, r.intParam("page", 1), r.intParam("pagesize", 20)));
    }

    static JSONArray page(StubServers.Req r, JSONArray rows) throws Exception {
        return page(r, all(rows));
    }

    /** The name of the request's user (of its session, else the last one to log in). */
    static String user(StubServers.Req r) throws Exception {
        JSONObject u = LoginApi.user(r);
        u = u == null ? LoginApi.lastUser() : u;
        return u == null ? "" : u.optString("name", u.optString("username"));
    }

    static int toInt(String s, int def) throws Exception {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // ---- areas

    static JSONObject areaNode(JSONObject node, String id) throws Exception {
        if (node.optString("id").equals(id)) {
            return node;
        }
        JSONArray ch = node.optJSONArray("children");
        for (int i = 0; ch != null && i < ch.length(); i++) {
            JSONObject f = areaNode(ch.getJSONObject(i), id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static void areaIds(JSONObject node, List<String> out) throws Exception {
        out.add(node.optString("id"));
        JSONArray ch = node.optJSONArray("children");
        for (int i = 0; ch != null && i < ch.length(); i++) {
            areaIds(ch.getJSONObject(i), out);
        }
    }

    /** The ids of an area and all areas under it (none for an unknown area). */
    static List<String> subtree(String id) throws Exception {
        List<String> out = new ArrayList<>();
        JSONObject n = areaNode(areas, id);
        if (n != null) {
            areaIds(n, out);
        }
        return out;
    }

    /** The ids from the root down to this area (empty for an unknown area). */
    static boolean path(JSONObject node, String id, List<String> out) throws Exception {
        out.add(node.optString("id"));
        if (node.optString("id").equals(id)) {
            return true;
        }
        JSONArray ch = node.optJSONArray("children");
        for (int i = 0; ch != null && i < ch.length(); i++) {
            if (path(ch.getJSONObject(i), id, out)) {
                return true;
            }
        }
        out.remove(out.size() - 1);
        return false;
    }

    static String areaName(Object id) throws Exception {
        JSONObject n = areaNode(areas, String.valueOf(id));
        return n == null ? "" : n.getString("text");
    }

    static JSONObject plain(JSONObject node) throws Exception {
        return new JSONObject().put("id", node.getInt("id")).put("text", node.getString("text")).put("leaf", node.getBoolean("leaf"));
    }

    static JSONArray tree(StubServers.Req r, String node) throws Exception {
        JSONArray out = new JSONArray();
        if (node.equals("root")) {
            // the user's own area when the tree has it, else the whole tree
            JSONObject u = LoginApi.user(r);
            JSONObject top = u == null ? null : areaNode(areas, u.optString("areaid"));
            top = top == null ? areas : top;
            JSONObject root = plain(top);
            JSONArray ch = new JSONArray();
            for (JSONObject c : all(top.optJSONArray("children") == null ? new JSONArray() : top.getJSONArray("children"))) {
                ch.put(plain(c));
            }
            out.put(root.put("children", ch));
            return out;
        }
        JSONObject n = areaNode(areas, node);
        JSONArray ch = n == null ? null : n.optJSONArray("children");
        for (int i = 0; ch != null && i < ch.length(); i++) {
            out.put(plain(ch.getJSONObject(i)));
        }
        return out;
    }

    // ---- exams, subjects, sites and the pickers

    static JSONObject exam(Object id) throws Exception {
        JSONObject e = find(exams, "Id", id);
        return e == null ? new JSONObject().put("KsName", "").put("KsBgDate", "").put("KsEdDate", "") : e;
    }

    static JSONObject subject(Object id) throws Exception {
        JSONObject s = find(subjects, "Id", id);
        return s == null ? new JSONObject().put("Name", "").put("startDate", "").put("endDate", "").put("KsInfo_Id", "") : s;
    }

    static JSONObject site(Object id) throws Exception {
        return find(sites, "Id", id);
    }

    static JSONObject pick(Object id, String text) throws Exception {
        return new JSONObject().put("id", String.valueOf(id)).put("text", text);
    }

    static Object examNames(StubServers.Req r) throws Exception {
        String type = r.param("ksTypeId", "-1"), year = r.param("ksYear", "-1");
        JSONArray out = new JSONArray();
        for (JSONObject e : all(exams)) {
            if ((type.equals("-1") || e.getString("typeId").equals(type)) && (year.equals("-1") || e.getString("year").equals(year))) {
                out.put(pick(e.get("Id"), e.getString("KsName")));
            }
        }
        return ok(out);
    }

    static Object subjectNames(StubServers.Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject s : where(subjects, "KsInfo_Id", r.param("KsInfo_id", ""))) {
            out.put(new JSONObject().put("id", s.getInt("Id")).put("text", s.getString("Name")));
        }
        return ok(out);
    }

    /** Sites in the area that sit the subject (any subject for -1). */
    static Object siteNames(StubServers.Req r) throws Exception {
        List<String> in = subtree(r.param("kaoqu", ""));
        String km = r.param("kskm", "-1");
        JSONArray out = new JSONArray();
        for (JSONObject s : all(sites)) {
            if (in.contains(s.optString("kqvalue")) && (km.equals("-1") || !where(reportsOfSite(s), "kmId", km).isEmpty())) {
                out.put(pick(s.get("Id"), s.getString("kdmc")));
            }
        }
        return ok(out);
    }

    static JSONArray reportsOfSite(JSONObject site) throws Exception {
        return new JSONArray(where(reports, "kd", site.get("Id")));
    }

    static Object violationCodes(StubServers.Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : where(codes, "ExamType", r.param("ExamType", ""))) {
            if (c.optString("typeId").equals(r.param("typeId", ""))) {
                out.put(pick(c.get("id"), c.getString("text")));
            }
        }
        return ok(out);
    }

    // ---- site reports (one per site and subject)

    /** The reports of the request's area (kaoqu), site (kaodian, -1 all), exam (ksmc) and subject (kskm, -1 all). */
    static List<JSONObject> reportsFor(String kaoqu, String kaodian, String ksid, String kmid) throws Exception {
        List<String> in = subtree(kaoqu);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rep : all(reports)) {
            JSONObject s = site(rep.get("kd"));
            JSONObject km = subject(rep.get("kmId"));
            if (s != null && in.contains(s.optString("kqvalue"))
                    && (kaodian == null || kaodian.equals("-1") || s.optString("Id").equals(kaodian))
                    && (ksid == null || ksid.equals("-1") || km.optString("KsInfo_Id").equals(ksid))
                    && (kmid == null || kmid.equals("-1") || rep.optString("kmId").equals(kmid))) {
                out.add(rep);
            }
        }
        return out;
    }

    static Object reportList(StubServers.Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject rep : reportsFor(r.param("kaoqu", ""), r.param("kaodian", "-1"), r.param("ksmc", "-1"), r.param("kskm", "-1"))) {
            JSONObject km = subject(rep.get("kmId"));
            rows.add(new JSONObject().put("id", rep.getInt("id")).put("kdmc", site(rep.get("kd")).getString("kdmc"))
                    .put("wjrs", where(violations, "kdContainks", rep.get("id")).size())
                    .put("filescount", where(files, "kdContainks", rep.get("id")).size())
                    .put("startDate", km.getString("startDate")).put("endDate", km.getString("endDate"))
                    .put("ykrs", String.valueOf(rep.get("ykrs"))).put("qkrs", String.valueOf(rep.get("qkrs")))
                    .put("sbr", rep.getString("sbr")).put("sbsj", rep.getString("sbsj")));
        }
        return ok(page(r, rows));
    }

    static synchronized Object reportAbsent(StubServers.Req r) throws Exception {
        JSONObject rep = find(reports, "id", r.param("Id", ""));
        if (rep == null) {
            return fail("考点上报信息不存在");
        }
        int qkrs = toInt(r.param("qkrs", ""), -1);
        if (qkrs < 0 || qkrs > rep.getInt("ykrs")) {
            return fail("缺考人数不正确");
        }
        rep.put("qkrs", qkrs).put("sbr", user(r)).put("sbsj", now());
        return ok(new JSONArray());
    }

    static JSONArray violationsOf(String report) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject v : where(violations, "kdContainks", report)) {
            out.put(violationRow(v));
        }
        return out;
    }

    static JSONObject violationRow(JSONObject v) throws Exception {
        JSONObject rep = find(reports, "id", v.get("kdContainks"));
        JSONObject km = subject(rep == null ? "" : rep.get("kmId"));
        JSONObject s = rep == null ? null : site(rep.get("kd"));
        JSONObject t = find(examTypes, "id", v.getString("ExamType"));
        return new JSONObject(v.toString()).put("KsName", exam(km.opt("KsInfo_Id")).getString("KsName"))
                .put("kdmc", s == null ? "" : s.getString("kdmc")).put("kmname", km.getString("Name"))
                .put("ExamTypeName", t == null ? "自定义" : t.getString("text"));
    }

    static final String[] VIOLATION_FIELDS = {"name", "sex", "idcard", "company", "zkzh", "describe", "clresult",
        "describecode", "clresultcode", "clyj", "teacher", "zk", "ExamType"};

    static synchronized Object saveViolation(StubServers.Req r, JSONObject v) throws Exception {
        if (v == null && r.path.toLowerCase().contains("edit")) {
            return fail("违纪记录不存在");
        }
        if (r.param("name", "").isEmpty() || r.param("describe", "").isEmpty()) {
            return fail("请填写考生姓名和违纪情况");
        }
        if (v == null) {
            if (find(reports, "id", r.param("kdContainks", "")) == null) {
                return fail("考点上报信息不存在");
            }
            v = new JSONObject().put("Id", nextId(violations, "Id")).put("kdContainks", toInt(r.param("kdContainks"), 0))
                    .put("addUser", user(r)).put("addTime", now());
            violations.put(v);
        }
        for (String f : VIOLATION_FIELDS) {
            v.put(f, r.param(f, ""));
        }
        return ok(new JSONArray());
    }

    static Object fileList(StubServers.Req r) throws Exception {
        if (find(reports, "id", r.param("Id", "")) == null) {
            return fail("考点上报信息不存在");
        }
        return ok(new JSONArray(where(files, "kdContainks", r.param("Id", ""))));
    }

    static Object subjectInfo(StubServers.Req r) throws Exception {
        JSONObject km = find(subjects, "Id", r.param("kskm", ""));
        if (km == null) {
            return fail("科目不存在");
        }
        String b = km.getString("startDate"), e = km.getString("endDate");
        return ok(new JSONArray().put(new JSONObject().put("name", km.getString("Name")).put("ksrq", b.substring(0, 10))
                .put("kssj", b.substring(11, 16) + "-" + e.substring(11, 16))));
    }

    /** Totals of a set of reports: rooms, expected, absent, sat, rates (percent), violations. */
    static JSONObject sum(List<JSONObject> reps) throws Exception {
        int kcs = 0, ykrs = 0, qkrs = 0, wjrs = 0, flag = 1;
        for (JSONObject rep : reps) {
            kcs += rep.getInt("kcs");
            ykrs += rep.getInt("ykrs");
            qkrs += rep.getInt("qkrs");
            wjrs += where(violations, "kdContainks", rep.get("id")).size();
            flag = rep.getString("sbr").isEmpty() ? 0 : flag;
        }
        double qkl = ykrs == 0 ? 0 : 100.0 * qkrs / ykrs;
        return new JSONObject().put("kcs", "" + kcs).put("ykrs", "" + ykrs).put("qkrs", "" + qkrs).put("skrs", "" + (ykrs - qkrs))
                .put("qkl", "" + qkl).put("ckl", "" + (ykrs == 0 ? 0 : 100 - qkl)).put("wjrs", "" + wjrs).put("flag", "" + flag);
    }

    /**
     * Statistics of one subject: a row per site of a leaf area (or the one site asked for), a row
     * per sub-area otherwise; with sum, the totals of all of them.
     */
    static JSONArray totals(StubServers.Req r, boolean sum) throws Exception {
        String kaoqu = r.param("kaoqu", ""), kaodian = r.param("kaodian", "-1"), km = r.param("kskm", "-1");
        JSONObject area = areaNode(areas, kaoqu);
        JSONArray out = new JSONArray();
        if (area == null) {
            return out;
        }
        List<JSONObject> reps = reportsFor(kaoqu, kaodian, null, km);
        JSONArray children = area.optJSONArray("children");
        boolean bySite = !kaodian.equals("-1") || children == null || Boolean.parseBoolean(r.param("isLeaf", "false")) && area.getBoolean("leaf");
        if (sum) {
            List<String> sitesIn = new ArrayList<>();
            for (JSONObject rep : reps) {
                if (!sitesIn.contains(rep.optString("kd"))) {
                    sitesIn.add(rep.optString("kd"));
                }
            }
            out.put(sum(reps).put("kqs", "" + (bySite ? 0 : children.length())).put("num", "" + sitesIn.size())
                    .put("kds", "" + (bySite ? sitesIn.size() : 0)));
            return out;
        }
        if (bySite) {
            for (JSONObject rep : reps) {
                JSONObject s = site(rep.get("kd"));
                List<JSONObject> one = new ArrayList<>();
                one.add(rep);
                out.put(sum(one).put("Id", s.optString("Id")).put("kdmc", s.getString("kdmc")).put("kq", areaName(s.opt("kqvalue")))
                        .put("ss", areas.getString("text")).put("isLeaf", "true"));
            }
        } else {
            for (JSONObject ch : all(children)) {
                List<JSONObject> part = reportsFor(ch.optString("id"), "-1", null, km);
                if (!part.isEmpty()) {
                    out.put(sum(part).put("Id", ch.optString("id")).put("kdmc", JSONObject.NULL).put("kq", ch.getString("text"))
                            .put("ss", areas.getString("text")).put("isLeaf", "" + ch.getBoolean("leaf")));
                }
            }
        }
        return out;
    }

    // ---- search (信息查询): absences, violations, sites

    static String day(String t) throws Exception {
        return t.replace('T', ' ');
    }

    static boolean within(String t, StubServers.Req r, String from, String to) throws Exception {
        String b = day(r.param(from, "")), e = day(r.param(to, ""));
        return (b.isEmpty() || t.compareTo(b) >= 0) && (e.isEmpty() || t.compareTo(e) <= 0);
    }

    /** The row matches the keyword in the field the code names ("-1": in any of them). */
    static boolean matches(JSONObject row, String[] fields, String code, String keyword) throws Exception {
        if (keyword.isEmpty()) {
            return true;
        }
        int i = toInt(code, -1);
        if (i >= 1 && i <= fields.length) {
            return row.optString(fields[i - 1]).contains(keyword);
        }
        for (String f : fields) {
            if (row.optString(f).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    static final String[] QK_FIELDS = {"AreaName", "kdmc", "KsName", "name", "sbr"};
    static final String[] WJ_FIELDS = {"kdmc", "KsName", "name", "wjname", "zkzh", "idcard", "describe", "result", "lrry"};
    static final String[] KD_FIELDS = {"", "kdmc", "KsName", "name"};

    static Object search(StubServers.Req r, int type) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String code = r.param("selected", "-1"), keyword = r.param("Svalue", "").trim();
        for (JSONObject rep : reportsFor(r.param("kaoqu", ""), "-1", null, null)) {
            JSONObject s = site(rep.get("kd")), km = subject(rep.get("kmId"));
            String ksName = exam(km.opt("KsInfo_Id")).getString("KsName"), area = areaName(s.opt("kqvalue"));
            if (type == 0 && !rep.getString("sbr").isEmpty() && within(km.getString("startDate"), r, "startTime", "endTime")) {
                rows.add(new JSONObject().put("shengshiName", areas.getString("text")).put("AreaName", area).put("kdmc", s.getString("kdmc"))
                        .put("KsName", ksName).put("name", km.getString("Name")).put("ykrs", "" + rep.get("ykrs"))
                        .put("qkrs", "" + rep.get("qkrs")).put("sbsj", rep.getString("sbsj")).put("sbr", rep.getString("sbr")));
            } else if (type == 1) {
                for (JSONObject v : where(violations, "kdContainks", rep.get("id"))) {
                    if (within(v.getString("addTime"), r, "startTime", "endTime")) {
                        rows.add(new JSONObject().put("Id", "" + v.get("Id")).put("AreaName", area).put("kdmc", s.getString("kdmc"))
                                .put("KsName", ksName).put("name", km.getString("Name")).put("wjname", v.getString("name"))
                                .put("zkzh", v.getString("zkzh")).put("idcard", v.getString("idcard")).put("describe", v.getString("describe"))
                                .put("result", v.getString("clresult")).put("lrry", v.getString("addUser")).put("addTime", v.getString("addTime")));
                    }
                }
            } else if (type == 2 && within(km.getString("startDate"), r, "startTime", "endTime")) {
                rows.add(new JSONObject().put("shengshi", areas.getString("text")).put("kaoqu", area).put("kdmc", s.getString("kdmc"))
                        .put("KsName", ksName).put("name", km.getString("Name")).put("startDate", km.getString("startDate"))
                        .put("endDate", km.getString("endDate")).put("ykrs", "" + rep.get("ykrs")).put("qkrs", "" + rep.get("qkrs"))
                        .put("kcs", "" + rep.get("kcs")).put("kdry", staffNames(s)));
            }
        }
        String[] fields = type == 0 ? QK_FIELDS : type == 1 ? WJ_FIELDS : KD_FIELDS;
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject row : rows) {
            if (matches(row, fields, code, keyword)) {
                hits.add(row);
            }
        }
        return ok(page(r, hits));
    }

    // ---- exam sites (考点设置) and their statistics

    static JSONObject siteRow(JSONObject s) throws Exception {
        return new JSONObject(s.toString()).put("kq", areaName(s.opt("kqvalue"))).put("kqvalue", s.optString("kqvalue"));
    }

    static final String[] SITE_FIELDS = {"kdmc", "address", "kq"};

    static Object siteList(StubServers.Req r) throws Exception {
        List<String> in = subtree(r.param("kaoqu", ""));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : all(sites)) {
            JSONObject row = siteRow(s);
            if (in.contains(s.optString("kqvalue")) && matches(row, SITE_FIELDS, r.param("selected", "1"), r.param("Svalue", "").trim())) {
                rows.add(row);
            }
        }
        return ok(page(r, rows));
    }

    static final String[] SITE_SAVED = {"kdmc", "address", "Longitude", "Latitude", "zk", "zkzw", "zkdh", "fk", "fkdh", "ksmax"};

    static synchronized Object saveSite(StubServers.Req r, JSONObject s) throws Exception {
        if (s == null && r.path.toLowerCase().contains("edit")) {
            return fail("考点不存在");
        }
        if (r.param("kdmc", "").isEmpty()) {
            return fail("请设置考点名称");
        }
        if (areaNode(areas, r.param("kqvalue", "")) == null) {
            return fail("请选择考区");
        }
        try {
            Double.parseDouble(r.param("Longitude", ""));
            Double.parseDouble(r.param("Latitude", ""));
        } catch (NumberFormatException e) {
            return fail("经纬度不正确");
        }
        if (s == null) {
            s = new JSONObject().put("Id", nextId(sites, "Id")).put("AddUser", user(r)).put("AddDate", now());
            sites.put(s);
        }
        for (String f : SITE_SAVED) {
            s.put(f, r.param(f, ""));
        }
        s.put("kqvalue", toInt(r.param("kqvalue"), 0));
        return ok(new JSONArray());
    }

    static String staffNames(JSONObject site) throws Exception {
        StringBuilder b = new StringBuilder();
        for (JSONObject p : where(staffPlans, "kd", site.get("Id"))) {
            JSONObject who = find(staff, "CustomerID", p.getString("CustomerID"));
            b.append(b.length() == 0 ? "" : ",").append(who == null ? "" : who.getString("name"));
        }
        return b.toString();
    }

    static final String[] TJ_FIELDS = {"KsName", "kdmc", "kdry"};

    /** 考点统计: one row per site and exam held there, in the area, dates and keyword asked for. */
    static Object siteStatistics(StubServers.Req r) throws Exception {
        List<String> in = subtree(r.param("kaoqu", ""));
        String b = day(r.param("beginDate", "")), e = day(r.param("endDate", ""));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : all(sites)) {
            if (!in.contains(s.optString("kqvalue"))) {
                continue;
            }
            List<String> seen = new ArrayList<>();
            for (JSONObject rep : where(reports, "kd", s.get("Id"))) {
                JSONObject ex = exam(subject(rep.get("kmId")).opt("KsInfo_Id"));
                String id = ex.optString("Id");
                if (seen.contains(id) || !b.isEmpty() && ex.getString("KsEdDate").compareTo(b) < 0
                        || !e.isEmpty() && ex.getString("KsBgDate").compareTo(e) > 0) {
                    continue;
                }
                seen.add(id);
                JSONObject row = new JSONObject().put("shengshi", areas.getString("text")).put("kaoqu", areaName(s.opt("kqvalue")))
                        .put("kdmc", s.getString("kdmc")).put("KsName", ex.getString("KsName")).put("KsBgDate", ex.getString("KsBgDate"))
                        .put("KsEdDate", ex.getString("KsEdDate")).put("kdry", staffNames(s));
                if (matches(row, TJ_FIELDS, r.param("chaxunitem", "-1"), r.param("keyword", "").trim())) {
                    rows.add(row);
                }
            }
        }
        return ok(page(r, rows));
    }

    // ---- arrangements of a site: exams (the site's reports) and staff

    static JSONObject arrangementRow(JSONObject rep) throws Exception {
        JSONObject km = subject(rep.get("kmId"));
        return new JSONObject().put("Id", rep.getInt("id")).put("KsName", exam(km.opt("KsInfo_Id")).getString("KsName"))
                .put("name", km.getString("Name")).put("kmId", rep.optString("kmId")).put("startDate", km.getString("startDate"))
                .put("endDate", km.getString("endDate")).put("ykrs", "" + rep.get("ykrs")).put("kcs", "" + rep.get("kcs"))
                .put("adduser", rep.getString("adduser")).put("addtime", rep.getString("addtime")).put("kd", rep.optString("kd"));
    }

    static Object arrangements(StubServers.Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rep : where(reports, "kd", r.param("Id", ""))) {
            out.put(arrangementRow(rep));
        }
        return ok(out);
    }

    static synchronized Object saveArrangement(StubServers.Req r) throws Exception {
        JSONArray data = new JSONArray(r.param("data", "[]"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            int ykrs = toInt(d.optString("ykrs"), -1), kcs = toInt(d.optString("kcs"), -1);
            if (ykrs < 0 || kcs < 0) {
                return fail("考试人数和考室数须为整数");
            }
            JSONObject rep = find(reports, "id", d.opt("Id"));
            if (rep == null) {
                if (site(d.optString("kd")) == null || find(subjects, "Id", d.optString("kmId")) == null) {
                    return fail("考点或科目不存在");
                }
                rep = new JSONObject().put("id", nextId(reports, "id")).put("kd", toInt(d.optString("kd"), 0))
                        .put("kmId", toInt(d.optString("kmId"), 0)).put("qkrs", 0).put("sbr", "").put("sbsj", "")
                        .put("adduser", user(r)).put("addtime", now());
                reports.put(rep);
            }
            rep.put("ykrs", ykrs).put("kcs", kcs);
        }
        return ok(new JSONArray());
    }

    /** The site's staff (those of its area or the areas above) without an arrangement there, or its arrangements. */
    static JSONArray staffOf(String kd, boolean arranged) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject s = site(kd);
        if (s == null) {
            return out;
        }
        List<String> above = new ArrayList<>();
        path(areas, s.optString("kqvalue"), above);
        for (JSONObject p : all(staff)) {
            JSONObject plan = null;
            for (JSONObject pl : where(staffPlans, "kd", kd)) {
                plan = pl.getString("CustomerID").equals(p.getString("CustomerID")) ? pl : plan;
            }
            if (arranged && plan != null) {
                out.put(new JSONObject(plan.toString()).put("name", p.getString("name")).put("kd", kd));
            } else if (!arranged && plan == null && above.contains(p.optString("kqvalue"))) {
                out.put(new JSONObject().put("Id", 0).put("CustomerID", p.getString("CustomerID")).put("name", p.getString("name"))
                        .put("startDate", "").put("endDate", "").put("IsLeader", "false").put("adduser", "").put("addtime", "").put("kd", kd));
            }
        }
        return out;
    }

    static synchronized Object saveStaffPlan(StubServers.Req r) throws Exception {
        JSONArray data = new JSONArray(r.param("data", "[]"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            String b = d.optString("startDate"), e = d.optString("endDate");
            if (b.isEmpty() || e.isEmpty() || b.compareTo(e) >= 0) {
                return fail("开始时间须早于结束时间");
            }
            JSONObject plan = find(staffPlans, "Id", d.opt("Id"));
            if (plan == null) {
                if (site(d.optString("kd")) == null || find(staff, "CustomerID", d.optString("CustomerID")) == null) {
                    return fail("考点或人员不存在");
                }
                plan = new JSONObject().put("Id", nextId(staffPlans, "Id")).put("CustomerID", d.optString("CustomerID"))
                        .put("kd", toInt(d.optString("kd"), 0)).put("adduser", user(r)).put("addtime", now());
                staffPlans.put(plan);
            }
            plan.put("startDate", b).put("endDate", e).put("IsLeader", d.optString("IsLeader", "false"));
        }
        return ok(new JSONArray());
    }

    // ---- subjects (科目定义)

    static synchronized Object saveSubject(StubServers.Req r) throws Exception {
        JSONArray data = new JSONArray(r.param("data", "[]"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            String b = d.optString("startDate"), e = d.optString("endDate");
            JSONObject ex = find(exams, "Id", d.optString("KsInfo_Id"));
            if (ex == null) {
                return fail("考试不存在");
            }
            if (b.isEmpty() || b.compareTo(e) >= 0 || b.compareTo(ex.getString("KsBgDate")) < 0 || e.compareTo(ex.getString("KsEdDate")) > 0) {
                return fail("科目时间须在考试时间内且开始早于结束");
            }
            JSONObject km = find(subjects, "Id", d.opt("Id"));
            if (km == null) {
                km = new JSONObject().put("Id", nextId(subjects, "Id")).put("KsInfo_Id", ex.getInt("Id"))
                        .put("adduser", user(r)).put("addtime", now());
                subjects.put(km);
            }
            km.put("Name", d.optString("Name", km.optString("Name"))).put("startDate", b).put("endDate", e)
                    .put("SubjectCode", d.optString("SubjectCode"));
        }
        return ok(new JSONArray());
    }
}
