// Stands in for the OA web service's work, notice and text methods (exchgeneral lists and contents,
// exchdata for work documents; the real server can't be had), working on work.json:
// documents {id, form, received, from, users {userId: new (to sign) | ready | signed | done}, fields
// [[tag, label, value]], opinion (the label of the field its holder fills in), attachments [file name],
// steps [[step, userId...]], history [[step, worker, received, flow, completed, state]], queue [userId]};
// notices {id, unit, department (department notices only), createman, relDepartment, reldate, Subject,
// category, body, attachments}; inTexts and outTexts {id, unit, time, fields, attachments, reads};
// briefings {id, unit, category, overDate, Subject, body, attachments, reads}. A user sees the notices,
// texts and briefings of his unit; his to-do holds his new, ready and signed documents until he sends
// them on, his done list the done ones. Lists are newest first, PAGE rows a page. An attachment's path
// is "<id>/<name>".
package oaserver;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class WorkServices {
    static final int PAGE = 5;
    static final List<String> ACTIVE = Arrays.asList("new", "ready", "signed");
    static final Map<String, String> STATE = new HashMap<String, String>();

    static {
        STATE.put("new", "待签收");
        STATE.put("ready", "待办理");
        STATE.put("signed", "已签收");
        STATE.put("done", "已办理");
    }

    private final JSONObject work;
    private final JSONObject users;
    private final OaServer server;

    public WorkServices(OaServer server) throws JSONException {
        this.server = server;
        work = server.data("work");
        users = server.data("main").getJSONObject("users");
        server.counter("offiece", u -> items("documents", d -> mine(d, u, ACTIVE.toArray(new String[0]))).size());

        // to-do and done lists. The to-do list opens every row with the one isSign of its answer: 1 (open
        // for editing) only when none of the documents listed up to this page is still to sign
        server.on("exchgeneral/todoPage", p -> {
            List<JSONObject> todo = items("documents", d -> mine(d, p.get("userId"), ACTIVE.toArray(new String[0])));
            List<JSONObject> listed = todo.subList(0, Math.min(todo.size(), Math.max(1, Integer.parseInt(p.get("page"))) * PAGE));
            String isSign = listed.stream().anyMatch(d -> mine(d, p.get("userId"), "new")) ? "0" : "1";
            return page(p, todo, docRow(p.get("userId"))).replace("</数据></交换>", "<isSign>" + isSign + "</isSign></数据></交换>");
        });
        server.on("exchgeneral/tozbPage", p -> page(p, items("documents", d -> mine(d, p.get("userId"), "done")), docRow(p.get("userId"))));

        Row<JSONObject> noticeRow = n -> new String[] {"标题", n.optString("Subject"), "接收时间", n.optString("reldate"), "标识", n.optString("id")};
        server.on("exchgeneral/electronicsPage", p -> page(p, items("notices", n -> unit(n, p, "")), noticeRow));
        server.on("exchgeneral/depelectronicsPage", p -> page(p, items("notices", n -> unit(n, p, user(p).optString("department"))), noticeRow));
        Row<JSONObject> textRow = t -> new String[] {"标题", field(t, "GwSubject"), "时间", t.optString("time"), "标识", t.optString("id")};
        server.on("exchgeneral/inPage", p -> page(p, items("inTexts", t -> unit(t, p, "")), textRow));
        server.on("exchgeneral/dipatchPage", p -> page(p, items("outTexts", t -> unit(t, p, "")), textRow));
        server.on("exchgeneral/infojbPage", p -> page(p, items("briefings", b -> unit(b, p, "")),
                b -> new String[] {"标题", b.optString("Subject"), "接收时间", b.optString("overDate"), "标识", b.optString("id")}));

        // contents; reading a text or a briefing enters the reader in its read record
        server.on("exchgeneral/contentIn", p -> detail(fields(read(find("inTexts", p.get("unId")), p)), find("inTexts", p.get("unId"))));
        server.on("exchgeneral/contentDipatch", p -> detail(fields(read(find("outTexts", p.get("unId")), p)), find("outTexts", p.get("unId"))));
        server.on("exchgeneral/contentElectronics", p -> {
            JSONObject n = find("notices", p.get("unId"));
            return detail(leaves(n, "createman", "relDepartment", "reldate", "Subject", "category", "body"), n);
        });
        server.on("exchgeneral/contentInfoBriefing", p -> {
            JSONObject b = read(find("briefings", p.get("unId")), p);
            return detail(leaves(b, "category", "overDate", "Subject", "body"), b);
        });
        server.on("exchgeneral/lookRecord", p -> {
            JSONObject item = find("inTexts", p.get("unId"));
            item = item != null ? item : find("outTexts", p.get("unId"));
            item = item != null ? item : find("briefings", p.get("unId"));
            List<String> lines = new ArrayList<String>();
            JSONArray reads = item == null ? new JSONArray() : item.getJSONArray("reads");
            for (int i = 0; i < reads.length(); i++) {
                lines.add(reads.getJSONArray(i).getString(0) + " " + reads.getJSONArray(i).getString(1) + " 已阅");
            }
            return "<交换><数据><readinfo>" + esc(lines.isEmpty() ? "暂无阅读记录" : String.join("\n", lines)) + "</readinfo></数据></交换>";
        });
        server.on("exchgeneral/roamHistory", p -> {
            JSONObject d = find("documents", p.get("unId"));
            JSONArray history = d == null ? new JSONArray() : d.getJSONArray("history");
            List<Integer> rows = new ArrayList<Integer>();
            for (int i = 0; i < history.length(); i++) {
                rows.add(i);
            }
            return list(rows.size(), rows, i -> {
                JSONArray h = history.getJSONArray(i);
                return new String[] {"序号", String.valueOf(i + 1), "处理步骤", h.getString(0), "处理人", h.getString(1), "接收时间", h.getString(2),
                        "业务流向", h.getString(3), "完成时间", h.getString(4), "状态", h.getString(5)};
            });
        });

        // new notices: 1044 for a wrong password or no title
        server.on("exchgeneral/newElectronics", p -> newNotice(p, ""));
        server.on("exchgeneral/newBmElectronics", p -> newNotice(p, user(p).optString("department")));

        // work documents; null (the call passes on to the other areas) for a document not in work.json
        server.on("exchdata/getOaOffice", p -> {
            JSONObject d = find("documents", p.get("unid"));
            if (d == null) {
                return null;
            }
            String opinion = d.optString("opinion");
            StringBuilder head = new StringBuilder("<唯一标识>" + esc(d.getString("id")) + "</唯一标识>").append(fields(d));
            if (!opinion.isEmpty()) {
                head.append("<填写意见环节 name='" + esc(opinion) + "'>" + esc(opinionField(d).getString(2)) + "</填写意见环节>");
            }
            return detail(head.toString(), d);
        });
        server.on("exchdata/setSignIn", p -> {
            JSONObject d = find("documents", p.get("unId"));
            if (d == null || !mine(d, p.get("userId"), ACTIVE.toArray(new String[0]))) {
                return d == null ? null : "1044";
            }
            d.getJSONObject("users").put(p.get("userId"), "signed");
            return "ok";
        });
        server.on("exchdata/setSaveWork", p -> {
            JSONObject d = find("documents", p.get("unid"));
            return d == null ? null : holds(d, p) ? "ok" : "1044";
        });
        // the next steps, to choose from
        server.on("exchdata/setSubmitWork", p -> {
            JSONObject d = find("documents", p.get("unId"));
            if (d == null || !holds(d, p)) {
                return d == null ? null : msg("1044", "");
            }
            StringBuilder steps = new StringBuilder();
            for (int i = 0; i < d.getJSONArray("steps").length(); i++) {
                String step = d.getJSONArray("steps").getJSONArray(i).getString(0);
                steps.append("<环节 name='" + esc(step) + "'>" + esc(step) + "</环节>");
            }
            return msg("12", steps.toString());
        });
        // 13 and the step's people to choose from; 11 when the step has none: the work ends here
        server.on("exchdata/setRetStaffList", p -> {
            JSONObject d = find("documents", p.get("unid"));
            JSONArray step = d == null ? null : step(d, p.get("segment"));
            if (step == null || !holds(d, p)) {
                return d == null ? null : msg("1044", "");
            }
            if (step.length() == 1) {
                finish(d, p.get("userId"), step.getString(0), "");
                return msg("11", "");
            }
            StringBuilder people = new StringBuilder("<环节>" + esc(step.getString(0)) + "</环节>");
            for (int i = 1; i < step.length(); i++) {
                people.append("<成员>" + esc(users.getJSONObject(step.getString(i)).getString("name")) + "</成员>");
            }
            return msg("13", people.toString());
        });
        // hands the document on to the chosen people: ryorder 1 all at once, 2 one after another in
        // the order given, 3 in the reverse order
        server.on("exchdata/setStaffListDeliver", p -> {
            JSONObject d = find("documents", p.get("unid"));
            if (d == null || step(d, p.get("segment")) == null || !holds(d, p)) {
                return d == null ? null : "1044";
            }
            List<String> ids = new ArrayList<String>();
            for (String name : p.get("staff").split(",")) {
                for (Iterator<String> it = users.keys(); it.hasNext(); ) {
                    String id = it.next();
                    if (users.getJSONObject(id).getString("name").equals(name)) {
                        ids.add(id);
                    }
                }
            }
            if (ids.isEmpty()) {
                return "1044";
            }
            if ("3".equals(p.get("ryorder"))) {
                Collections.reverse(ids);
            }
            boolean together = "1".equals(p.get("ryorder"));
            List<String> names = new ArrayList<String>();
            for (String id : ids) {
                names.add(users.getJSONObject(id).getString("name"));
            }
            finish(d, p.get("userId"), p.get("segment"), String.join(together ? "、" : "→", names));
            JSONArray queue = new JSONArray();
            for (String id : ids) {
                if (together || ids.indexOf(id) == 0) {
                    d.getJSONObject("users").put(id, "new");
                } else {
                    queue.put(id);
                }
            }
            d.put("queue", queue).put("from", users.getJSONObject(p.get("userId")).getString("name")).put("received", now("yyyy-MM-dd HH:mm"));
            return "ok";
        });
    }

    /** The holder's work on the document ends: history, done, and the next one queued gets it. */
    private void finish(JSONObject d, String userId, String step, String flow) throws JSONException {
        d.getJSONArray("history").put(new JSONArray(Arrays.asList(step, users.getJSONObject(userId).getString("name"),
                d.optString("received"), flow, now("yyyy-MM-dd HH:mm"), flow.isEmpty() ? "已办结" : "已发送")));
        d.getJSONObject("users").put(userId, "done");
        JSONArray queue = d.optJSONArray("queue");
        if (queue != null && queue.length() > 0) {
            d.getJSONObject("users").put((String) queue.remove(0), "new");
        }
    }

    /** Whether the user holds the document; if so the opinion he wrote in famxml, if any, is kept. */
    private boolean holds(JSONObject d, Map<String, String> p) throws Exception {
        if (!mine(d, p.get("userId"), ACTIVE.toArray(new String[0]))) {
            return false;
        }
        JSONArray field = opinionField(d);
        Map<String, String> sent = leaves(p.get("famxml"));
        if (field != null && sent.containsKey(field.getString(0))) {
            field.put(2, sent.get(field.getString(0)));
        }
        return true;
    }

    private String newNotice(Map<String, String> p, String department) throws Exception {
        JSONObject user = user(p);
        Map<String, String> sent = leaves(p.get("famxml"));
        if (!Objects.equals(user.opt("password"), p.get("pwdId")) || sent.getOrDefault("Subject", "").isEmpty()) {
            return msg("1044", "");
        }
        JSONArray notices = work.getJSONArray("notices");
        String date = sent.getOrDefault("reldate", "");
        String id = "TZ" + (notices.length() + 1);
        notices.put(new JSONObject().put("id", id).put("unit", user.getString("unit")).put("department", department)
                .put("createman", user.getString("name")).put("relDepartment", user.getString("department"))
                .put("reldate", date.isEmpty() ? now("yyyy-MM-dd") : date).put("Subject", sent.get("Subject"))
                .put("category", sent.getOrDefault("category", "")).put("option", sent.getOrDefault("option", "")).put("body", "")
                .put("attachments", attachments(id, p.get("famxml"))));
        return msg("1", "");
    }

    /**
     * Stores the attachments of a famxml under the item's id and gives their names: each <名称> is
     * followed by its <内容>, the file's text one char a byte as Base64.encode(byte[]) casts them.
     */
    private JSONArray attachments(String id, String famxml) throws Exception {
        JSONArray names = new JSONArray();
        KXmlParser xp = new KXmlParser();
        xp.setInput(new StringReader(famxml));
        String name = null;
        for (int e = xp.next(); e != XmlPullParser.END_DOCUMENT; e = xp.next()) {
            String tag = e == XmlPullParser.START_TAG ? xp.getName() : "";
            if (tag.equals("名称")) {
                name = xp.nextText();
            } else if (tag.equals("内容")) {
                char[] text = xp.nextText().toCharArray();
                byte[] sent = new byte[text.length];
                for (int i = 0; i < text.length; i++) {
                    sent[i] = (byte) text[i];
                }
                server.putFile(id + "/" + name, sent);
                names.put(name);
            }
        }
        return names;
    }

    private static String msg(String code, String inner) {
        return "<交换><数据>" + inner + "<msg>" + code + "</msg></数据></交换>";
    }

    private JSONObject user(Map<String, String> p) {
        JSONObject user = users.optJSONObject(p.get("userId"));
        return user == null ? new JSONObject() : user;
    }

    private boolean unit(JSONObject item, Map<String, String> p, String department) {
        return item.optString("unit").equals(user(p).optString("unit")) && item.optString("department").equals(department);
    }

    private static boolean mine(JSONObject d, String userId, String... states) {
        return Arrays.asList(states).contains(d.optJSONObject("users").optString(userId));
    }

    /** The items of the list that pass, newest (last in the file) first. */
    private List<JSONObject> items(String key, Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = work.optJSONArray(key);
        for (int i = all.length() - 1; i >= 0; i--) {
            if (test.test(all.optJSONObject(i))) {
                found.add(all.optJSONObject(i));
            }
        }
        return found;
    }

    private JSONObject find(String key, String id) {
        List<JSONObject> found = items(key, i -> i.optString("id").equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Enters the user in the item's read record, once. */
    private JSONObject read(JSONObject item, Map<String, String> p) throws JSONException {
        String name = user(p).optString("name");
        boolean seen = item == null || name.isEmpty();
        JSONArray reads = seen ? null : item.getJSONArray("reads");
        for (int i = 0; !seen && i < reads.length(); i++) {
            seen = reads.getJSONArray(i).getString(0).equals(name);
        }
        if (!seen) {
            reads.put(new JSONArray(Arrays.asList(name, now("yyyy-MM-dd HH:mm"))));
        }
        return item;
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    private interface Row<T> {
        String[] of(T item) throws JSONException;
    }

    /** A row of the to-do and done lists, as the user sees it. */
    private static Row<JSONObject> docRow(String userId) {
        return d -> {
            String state = d.getJSONObject("users").optString(userId);
            return new String[] {"标题", field(d, "GwSubject"), "接收时间", d.optString("received"), "上一办理人", d.optString("from"),
                    "公文状态", STATE.get(state), "表单", d.optString("form"), "标识", d.optString("id")};
        };
    }

    private static String page(Map<String, String> p, List<JSONObject> items, Row<JSONObject> row) throws JSONException {
        int page = Math.max(1, Integer.parseInt(p.get("page")));
        return list(items.size(), items.subList(Math.min(items.size(), (page - 1) * PAGE), Math.min(items.size(), page * PAGE)), row);
    }

    /** The list form the screens read: the count, then one 数据要素 of (tag, text) pairs per item. */
    private static <T> String list(int count, List<T> items, Row<T> row) throws JSONException {
        StringBuilder xml = new StringBuilder("<交换><数据><条数>" + count + "</条数>");
        for (T item : items) {
            String[] pairs = row.of(item);
            xml.append("<数据要素>");
            for (int i = 0; i < pairs.length; i += 2) {
                xml.append("<" + pairs[i] + ">" + esc(pairs[i + 1]) + "</" + pairs[i] + ">");
            }
            xml.append("</数据要素>");
        }
        return xml.append("</数据></交换>").toString();
    }

    /** The detail form: the record's elements, its attachments, closed by </数据>. */
    private static String detail(String head, JSONObject item) throws JSONException {
        StringBuilder xml = new StringBuilder("<交换><数据><数据要素>" + head + "</数据要素><正文实体>");
        JSONArray files = item == null ? new JSONArray() : item.getJSONArray("attachments");
        for (int i = 0; i < files.length(); i++) {
            String name = esc(files.getString(i));
            xml.append("<附件><显示名称>" + name + "</显示名称><名称>" + name + "</名称><路径>" + esc(item.getString("id")) + "/" + name + "</路径></附件>");
        }
        return xml.append("</正文实体><数据实体></数据实体></数据></交换>").toString();
    }

    /** The label/value rows: <tag name='label'>value</tag>. */
    private static String fields(JSONObject item) throws JSONException {
        StringBuilder xml = new StringBuilder();
        JSONArray fields = item == null ? new JSONArray() : item.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONArray f = fields.getJSONArray(i);
            xml.append("<" + f.getString(0) + " name='" + esc(f.getString(1)) + "'>" + esc(f.getString(2)) + "</" + f.getString(0) + ">");
        }
        return xml.toString();
    }

    private static String leaves(JSONObject item, String... keys) {
        StringBuilder xml = new StringBuilder();
        for (String key : keys) {
            xml.append("<" + key + ">" + esc(item == null ? "" : item.optString(key)) + "</" + key + ">");
        }
        return xml.toString();
    }

    private static String field(JSONObject item, String tag) {
        JSONArray fields = item.optJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.optJSONArray(i).optString(0).equals(tag)) {
                return fields.optJSONArray(i).optString(2);
            }
        }
        return "";
    }

    private static JSONArray opinionField(JSONObject d) {
        JSONArray fields = d.optJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.optJSONArray(i).optString(1).equals(d.optString("opinion"))) {
                return fields.optJSONArray(i);
            }
        }
        return null;
    }

    private static JSONArray step(JSONObject d, String name) {
        JSONArray steps = d.optJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            if (steps.optJSONArray(i).optString(0).equals(name)) {
                return steps.optJSONArray(i);
            }
        }
        return null;
    }

    /** The text of each element without child elements in an XML the app sends, by tag name. */
    static Map<String, String> leaves(String xml) throws Exception {
        Map<String, String> found = new HashMap<String, String>();
        KXmlParser parser = new KXmlParser();
        parser.setInput(new StringReader(xml == null ? "" : xml));
        String open = null;
        StringBuilder text = new StringBuilder();
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG) {
                open = parser.getName();
                text.setLength(0);
            } else if (e == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (e == XmlPullParser.END_TAG && parser.getName().equals(open)) {
                found.put(open, text.toString());
                open = null;
            }
        }
        return found;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
