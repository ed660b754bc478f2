// Stands in for the OA web service's document exchange (exchexchange, exchangeSubstance,
// exchangeRecord; for exchange documents also exchdata setSignIn/setSaveWork/setSubmitWork/
// setRetStaffList/setStaffListDeliver and exchgeneral roamHistory; the real server can't be had),
// working on exchange.json. A receiver signs a document (to receive -> received) and replies to it: an
// opinion, an attendance or a slip reply, shown afterwards in the records. The sender works the
// document's flow: sign, save and send the opinion field, then choose the next step and its people;
// the flow ends there, kept in the history. Ids that are not exchange documents answer null.
package oaserver;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class ExchangeServices {

    /** Stores a reply, read from the form the app sent, in the receiver's record. */
    interface Reply {
        void store(JSONObject receiver, Map<String, String> form) throws JSONException;
    }

    private static final String[] SLIP = {"局领导审批意见", "分管局长意见", "科室意见"};

    private final JSONObject users;
    private final JSONArray docs;
    private final int pageSize;

    public ExchangeServices(OaServer server) throws JSONException {
        JSONObject data = server.data("exchange");
        users = server.data("main").getJSONObject("users");
        docs = data.getJSONArray("documents");
        pageSize = data.getInt("pageSize");

        server.counter("exchange", u -> list(u, 0, "").size());
        server.on("exchexchange/exhcangePage", p -> page(list(p.get("userId"), 0, ""), p.get("page"), "公文到达时间"));
        server.on("exchexchange/receivedExhcangePage", p -> page(list(p.get("userId"), 1, ""), p.get("page"), "公文到达时间"));
        server.on("exchexchange/sendExhcangePage", p -> page(list(p.get("userId"), 2, ""), p.get("page"), "公文发送时间"));
        server.on("exchangeSubstance/ReceivedSearch", p -> page(list(p.get("sName"), 1, p.get("Condition")), p.get("page"), "公文到达时间"));
        server.on("exchangeSubstance/PostedSearch", p -> page(list(p.get("sName"), 2, p.get("Condition")), p.get("page"), "公文发送时间"));

        for (String method : new String[] {"attendExpoMeeting", "contentExhcange", "contentInstructions",
                "attendExpoSendMeeting", "contentSendInstructions", "contentSendExhcange"}) {
            server.on("exchangeSubstance/" + method, p -> content(doc(p.get("unid")), p.get("userId")));
        }

        // the list screen signs with sName and reads the list form; the sender's screen signs its
        // flow with userId and reads "ok"
        server.on("exchexchange/signExhcange", p -> {
            JSONObject doc = doc(p.get("unid"));
            if (p.containsKey("userId")) {
                return flowSign(doc, p.get("userId"));
            }
            JSONObject receiver = doc.getJSONObject("receivers").optJSONObject(p.get("sName"));
            if (receiver == null) {
                return msg("1004");
            }
            if (!receiver.has("signed")) {
                receiver.put("signed", now());
                log(doc, "签收", p.get("sName"));
            }
            return msg("0");
        });
        server.on("exchexchange/setSubmitBumph", p -> reply(p, (r, f) -> r.put("opinion", f.get("意见"))));
        server.on("exchexchange/setSaveBumph", p -> reply(p, (r, f) -> r.put("opinion", f.get("意见"))));
        server.on("exchexchange/setSaveMeeting", p -> reply(p, (r, f) -> {
            String[] names = f.get("姓名").split(",", -1);
            String[] posts = f.get("职务").split(",", -1);
            String[] phones = f.get("联系方式").split(",", -1);
            JSONArray attendees = new JSONArray();
            for (int i = 0; i < names.length; i++) {
                attendees.put(new JSONArray().put(names[i]).put(i < posts.length ? posts[i] : "").put(i < phones.length ? phones[i] : ""));
            }
            r.put("attendees", attendees).put("absence", f.get("不参加会议原因"));
        }));
        server.on("exchexchange/setSubmitInstructions", p -> reply(p, (r, f) -> {
            StringBuilder opinion = new StringBuilder();
            for (String field : SLIP) {
                if (!f.get(field).isEmpty()) {
                    opinion.append(opinion.length() > 0 ? "；" : "").append(f.get(field));
                }
            }
            r.put("reply", new JSONObject(f)).put("opinion", opinion.toString());
        }));

        server.on("exchangeRecord/MeetNamelist", p -> {
            JSONArray rows = new JSONArray();
            JSONObject receivers = doc(p.get("unid")).getJSONObject("receivers");
            for (String id : names(receivers)) {
                JSONArray attendees = receivers.getJSONObject(id).optJSONArray("attendees");
                for (int i = 0; attendees != null && i < attendees.length(); i++) {
                    JSONArray a = attendees.getJSONArray(i);
                    rows.put(new JSONObject().put("unit", users.getJSONObject(id).getString("unit")).put("name", a.getString(0))
                            .put("post", a.getString(1)).put("telephone", a.getString(2))
                            .put("remark", receivers.getJSONObject(id).getString("absence")));
                }
            }
            return data(rows);
        });
        server.on("exchangeRecord/SignInMeetRecord", p -> {
            JSONArray rows = new JSONArray();
            JSONObject receivers = doc(p.get("unid")).getJSONObject("receivers");
            for (String id : names(receivers)) {
                JSONObject user = users.getJSONObject(id);
                JSONObject r = receivers.getJSONObject(id);
                rows.put(new JSONObject().put("unit", user.getString("unit")).put("name", user.getString("name"))
                        .put("post", user.getString("duty")).put("telephone", user.getString("phone"))
                        .put("remark", r.optString("absence")).put("explain", r.has("signed") ? "已签收 " + r.getString("signed") : "未签收"));
            }
            return data(rows);
        });
        server.on("exchangeRecord/SignInRecord", p -> records(doc(p.get("unid")), false));
        server.on("exchangeRecord/InstructionsNamelist", p -> records(doc(p.get("unid")), true));

        server.on("exchdata/setSignIn", p -> {
            JSONObject doc = doc(p.get("unid"));
            return doc == null ? null : flowSign(doc, p.get("userId"));
        });
        server.on("exchdata/setSaveWork", p -> {
            JSONObject doc = doc(p.get("unid"));
            if (doc == null) {
                return null;
            }
            if (!worker(doc, p.get("userId"))) {
                return "1044";
            }
            save(doc, form(p));
            return "ok";
        });
        server.on("exchdata/setSubmitWork", p -> {
            JSONObject doc = doc(p.get("unid"));
            if (doc == null) {
                return null;
            }
            if (!worker(doc, p.get("userId"))) {
                return msg("1044");
            }
            save(doc, form(p));
            log(doc, "发送", p.get("userId"));
            StringBuilder xml = new StringBuilder("<交换><info><标识>").append(esc(doc.getString("id"))).append("</标识>");
            JSONArray steps = doc.getJSONObject("flow").getJSONArray("steps");
            for (int i = 0; i < steps.length(); i++) {
                xml.append("<环节 name=\"").append(esc(steps.getJSONArray(i).getString(0))).append("\">")
                        .append(esc(steps.getJSONArray(i).getString(1))).append("</环节>");
            }
            return xml.append("</info><msg>12</msg></交换>").toString();
        });
        // the chosen step (by its code): 13 and the step's people to choose from; 11 when it has none
        server.on("exchdata/setRetStaffList", p -> {
            JSONObject doc = doc(p.get("unid"));
            JSONArray step = doc == null ? null : step(doc, p.get("userId"), p.get("segment"));
            if (step == null) {
                return doc == null ? null : msg("1044");
            }
            if (step.length() == 2) {
                end(doc, step, p.get("userId"), "");
                return msg("11");
            }
            StringBuilder xml = new StringBuilder("<交换>").append(element("环节", step.getString(1)));
            for (int i = 2; i < step.length(); i++) {
                xml.append(element("成员", users.getJSONObject(step.getString(i)).getString("name")));
            }
            return xml.append("<msg>13</msg></交换>").toString();
        });
        // hands the document to the step's people chosen (staff, names), ryorder 1 all at once, 2 one
        // after another in the order given, 3 in the reverse order
        server.on("exchdata/setStaffListDeliver", p -> {
            JSONObject doc = doc(p.get("unid"));
            JSONArray step = doc == null ? null : step(doc, p.get("userId"), p.get("segment"));
            List<String> names = new ArrayList<String>();
            for (String name : p.get("staff").split(",")) {
                for (int i = 2; step != null && i < step.length(); i++) {
                    if (users.getJSONObject(step.getString(i)).getString("name").equals(name)) {
                        names.add(name);
                    }
                }
            }
            if (names.isEmpty()) {
                return doc == null ? null : "1044";
            }
            if ("3".equals(p.get("ryorder"))) {
                Collections.reverse(names);
            }
            end(doc, step, p.get("userId"), String.join("1".equals(p.get("ryorder")) ? "、" : "→", names));
            return "ok";
        });
        server.on("exchgeneral/roamHistory", p -> {
            JSONObject doc = doc(p.get("unid"));
            if (doc == null) {
                return null;
            }
            String[] tags = {"处理步骤", "处理人", "接收时间", "业务流向", "完成时间", "状态"};
            StringBuilder xml = new StringBuilder("<交换><数据>");
            JSONArray history = doc.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                xml.append("<数据要素><序号>").append(i + 1).append("</序号>");
                for (int t = 0; t < tags.length; t++) {
                    xml.append(element(tags[t], history.getJSONArray(i).getString(t)));
                }
                xml.append("</数据要素>");
            }
            return xml.append("</数据></交换>").toString();
        });
    }

    /** The exchange document with the id, or null. */
    private JSONObject doc(String id) throws JSONException {
        for (int i = 0; i < docs.length(); i++) {
            if (docs.getJSONObject(i).getString("id").equals(id)) {
                return docs.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user's documents: 0 to receive (not signed), 1 received (signed), 2 sent; whose title holds the keyword. */
    private List<JSONObject> list(String userId, int kind, String keyword) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.optJSONObject(i);
            JSONObject receiver = doc.optJSONObject("receivers").optJSONObject(userId);
            boolean mine = kind == 2 ? doc.optString("sender").equals(userId)
                    : receiver != null && receiver.has("signed") == (kind == 1);
            if (mine && doc.optString("title").contains(keyword == null ? "" : keyword)) {
                list.add(doc);
            }
        }
        return list;
    }

    /** One page (1-based) of the list in the form the list screens parse, with the total in 条数. */
    private String page(List<JSONObject> list, String page, String timeTag) throws JSONException {
        StringBuilder xml = new StringBuilder("<交换><数据>");
        int from = (Integer.parseInt(page) - 1) * pageSize;
        for (JSONObject doc : list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size()))) {
            xml.append("<数据要素>").append(element("标识", doc.getString("id"))).append(element("标题", doc.getString("title")))
                    .append(element(timeTag, doc.getString("sent")))
                    .append(element("发送单位", users.getJSONObject(doc.getString("sender")).getString("unit")))
                    .append(element("公文类别", doc.getString("category"))).append(element("表单", doc.getString("form")))
                    .append("</数据要素>");
        }
        return xml.append("</数据>").append(element("条数", String.valueOf(list.size()))).append("</交换>").toString();
    }

    /** The document's fields and attachments; for its sender also the opinion field of the flow. */
    private String content(JSONObject doc, String userId) throws JSONException {
        String id = doc.getString("id");
        StringBuilder xml = new StringBuilder("<交换><数据><数据要素>").append(element("UniversalID", id)).append(element("唯一标识", id));
        JSONArray fields = doc.getJSONArray("fields");
        String opinion = null;
        for (int i = 0; i < fields.length(); i++) {
            JSONArray f = fields.getJSONArray(i);
            xml.append("<").append(f.getString(0)).append(" name=\"").append(esc(f.getString(1))).append("\">")
                    .append(esc(f.getString(2))).append("</").append(f.getString(0)).append(">");
            if (worker(doc, userId) && f.getString(0).equals(doc.getJSONObject("flow").getString("field"))) {
                opinion = f.getString(1);
            }
        }
        if (opinion != null) {
            xml.append("<填写意见环节 name=\"").append(esc(opinion)).append("\"></填写意见环节>");
        }
        xml.append("</数据要素><数据实体>");
        JSONArray attachments = doc.getJSONArray("attachments");
        for (int i = 0; i < attachments.length(); i++) {
            String name = attachments.getString(i);
            xml.append("<附件>").append(element("显示名称", name)).append(element("名称", name))
                    .append(element("路径", id + "/" + name)).append("</附件>");
        }
        return xml.append("</数据实体></数据></交换>").toString();
    }

    /** Stores a receiver's reply (unid, sName, the form as famxml or formxml): msg 0, or 1044 when not a receiver. */
    private String reply(Map<String, String> p, Reply reply) throws Exception {
        JSONObject doc = doc(p.get("unid"));
        JSONObject receiver = doc.getJSONObject("receivers").optJSONObject(p.get("sName"));
        if (receiver == null) {
            return msg("1044");
        }
        reply.store(receiver, form(p));
        receiver.put("replied", now());
        log(doc, "回复", p.get("sName"));
        return msg("0");
    }

    /** The read records of all receivers, or of those who replied. */
    private String records(JSONObject doc, boolean replies) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject receivers = doc.getJSONObject("receivers");
        for (String id : names(receivers)) {
            JSONObject r = receivers.getJSONObject(id);
            if (!replies || r.has("replied")) {
                rows.put(new JSONObject().put("unit", users.getJSONObject(id).getString("unit")).put("opinion", r.optString("opinion"))
                        .put("signtime", r.optString("signed")).put("replytime", r.optString("replied"))
                        .put("handler", users.getJSONObject(id).getString("name")));
            }
        }
        return data(rows);
    }

    /** Whether the user works the document's flow: its sender, when it has one. */
    private static boolean worker(JSONObject doc, String userId) {
        return doc.has("flow") && doc.optString("sender").equals(userId);
    }

    /** The step of the document's flow with the code, when the user works the flow; else null. */
    private static JSONArray step(JSONObject doc, String userId, String code) throws JSONException {
        JSONArray steps = worker(doc, userId) ? doc.getJSONObject("flow").getJSONArray("steps") : new JSONArray();
        for (int i = 0; i < steps.length(); i++) {
            if (steps.getJSONArray(i).getString(1).equals(code)) {
                return steps.getJSONArray(i);
            }
        }
        return null;
    }

    /** The sender's flow ends at the step, handed to the people named (none: the flow is finished). */
    private void end(JSONObject doc, JSONArray step, String userId, String flow) throws JSONException {
        String now = now();
        doc.getJSONArray("history").put(new JSONArray().put(step.getString(0)).put(users.getJSONObject(userId).getString("name"))
                .put(now).put(flow).put(now).put(flow.isEmpty() ? "已办结" : "已发送"));
        doc.remove("flow");
    }

    private String flowSign(JSONObject doc, String userId) throws JSONException {
        if (!worker(doc, userId)) {
            return "1044";
        }
        log(doc, "签收", userId);
        return "ok";
    }

    /** Takes the field values of a form the sender's screen sent. */
    private static void save(JSONObject doc, Map<String, String> form) throws JSONException {
        JSONArray fields = doc.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONArray f = fields.getJSONArray(i);
            if (form.containsKey(f.getString(0))) {
                f.put(2, form.get(f.getString(0)));
            }
        }
    }

    private void log(JSONObject doc, String step, String userId) throws JSONException {
        String now = now();
        doc.getJSONArray("history").put(new JSONArray().put(step).put(users.getJSONObject(userId).getString("name"))
                .put(now).put("").put(now).put("已办"));
    }

    /** The text of each element of the form (famxml or formxml) by tag; "" for an empty one. */
    private static Map<String, String> form(Map<String, String> p) throws Exception {
        KXmlParser xp = new KXmlParser();
        xp.setInput(new StringReader(p.containsKey("formxml") ? p.get("formxml") : p.get("famxml")));
        Map<String, String> form = new HashMap<String, String>();
        String tag = null;
        while (xp.next() != XmlPullParser.END_DOCUMENT) {
            if (xp.getEventType() == XmlPullParser.START_TAG) {
                tag = xp.getName();
                form.put(tag, "");
            } else if (xp.getEventType() == XmlPullParser.TEXT && tag != null) {
                form.put(tag, xp.getText());
            }
        }
        return form;
    }

    private static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<String>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
            names.add(it.next());
        }
        return names;
    }

    private static String data(JSONArray rows) throws JSONException {
        return new JSONObject().put("data", rows).toString();
    }

    private static String msg(String code) {
        return "<交换><msg>" + code + "</msg></交换>";
    }

    private static String element(String tag, String text) {
        return "<" + tag + ">" + esc(text) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
