// Stands in for the OA web service's mail and organisation-tree methods (exchmain/homeMailwoiunu,
// exchmail, exchksmail, exchTree; the real server can't be had), working on mail.json: pageSize,
// mailboxes (the "unit/department" paths that have a department mailbox), mails {id, from (user id),
// to (the SendTo entries: people's names or mailbox paths), subject, body, time, attachments (file
// names; bytes under files/<id>/<name> or uploaded), readBy (user ids)}. A mail to a mailbox path is
// department mail: it shows in that department's inbox and in the outbox of the sender's department.
// The trees come from the users of main.json: units, their departments ("unit/department"), people.
package oaserver;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class MailServices {
    private final JSONObject users;
    private final JSONObject mail;
    /** unit -> department -> names of its people, in the order of main.json */
    private final Map<String, Map<String, List<String>>> org = new LinkedHashMap<String, Map<String, List<String>>>();

    public MailServices(final OaServer server) throws JSONException {
        users = server.data("main").getJSONObject("users");
        mail = server.data("mail");
        for (Iterator<String> it = users.keys(); it.hasNext();) {
            JSONObject u = users.getJSONObject(it.next());
            org.computeIfAbsent(u.getString("unit"), k -> new LinkedHashMap<String, List<String>>())
                    .computeIfAbsent(u.getString("department"), k -> new ArrayList<String>()).add(u.getString("name"));
        }

        // the hub: unread department and personal mail, whetherMail 1 when the user's department has a mailbox
        server.on("exchmain/homeMailwoiunu", p -> {
            String u = p.get("sName");
            return MainServices.rows(new JSONObject().put("ksmail", unread(departmentInbox(u), u))
                    .put("mail", unread(inbox(u), u)).put("whetherMail", mailbox(u) ? 1 : 0));
        });
        server.on("exchmail/mailPage", p -> page(inbox(p.get("userId")), p));
        server.on("exchmail/outboxPage", p -> page(outbox(p.get("userId")), p));
        // the department inbox and outbox, as the department screens call them
        server.on("exchksmail/outboxPage", p -> page(departmentInbox(p.get("userId")), p));
        server.on("exchksmail/mailPage", p -> page(departmentOutbox(p.get("userId")), p));
        // asked by fileId (the inbox), SendTo names whom a reply goes to: the sender
        server.on("exchmail/contentMail", p -> content(p.containsKey("fileId") ? p.get("fileId") : p.get("unId"), p.containsKey("fileId")));
        server.on("exchksmail/contentMail", p -> content(p.get("unId"), false));
        server.on("exchksmail/whetherReadMail", p -> {
            JSONObject m = mail(p.get("unId"));
            if (m == null) {
                return "0";
            }
            if (!has(m.getJSONArray("readBy"), p.get("sName"))) {
                m.getJSONArray("readBy").put(p.get("sName"));
            }
            return "1";
        });
        server.on("exchmail/sendMail", p -> {
            JSONObject user = users.optJSONObject(p.get("userId"));
            if (user == null || !user.getString("password").equals(p.get("pwdId"))) {
                return msg("1044");
            }
            String id = "m" + (mail.getJSONArray("mails").length() + 1);
            JSONObject m = new JSONObject().put("id", id).put("from", p.get("userId")).put("to", new JSONArray())
                    .put("attachments", new JSONArray()).put("readBy", new JSONArray())
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            KXmlParser xp = new KXmlParser();
            xp.setInput(new StringReader(p.get("famxml")));
            String name = null;
            while (xp.next() != XmlPullParser.END_DOCUMENT) {
                String tag = xp.getEventType() == XmlPullParser.START_TAG ? xp.getName() : "";
                if (tag.equals("Subject") || tag.equals("body")) {
                    m.put(tag.toLowerCase(), xp.nextText());
                } else if (tag.equals("SendTo")) {
                    for (String to : xp.nextText().split(",")) {
                        if (!to.trim().isEmpty()) {
                            m.getJSONArray("to").put(to.trim());
                        }
                    }
                } else if (tag.equals("名称")) {
                    name = xp.nextText();
                } else if (tag.equals("内容")) {
                    files.put(name, base32(xp.nextText()));
                }
            }
            JSONArray to = m.getJSONArray("to");
            for (int i = 0; i < to.length(); i++) {
                if (!has(mail.getJSONArray("mailboxes"), to.getString(i)) && userByName(to.getString(i)) == null) {
                    return msg("1044");
                }
            }
            if (to.length() == 0) {
                return msg("1044");
            }
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                server.putFile(id + "/" + f.getKey(), f.getValue());
                m.getJSONArray("attachments").put(f.getKey());
            }
            mail.getJSONArray("mails").put(m);
            return msg("1");
        });

        server.on("exchTree/globalTree", p -> {
            JSONArray nodes = new JSONArray();
            for (String unit : org.keySet()) {
                nodes.put(new JSONObject().put("bmmc", unit).put("path", unit));
            }
            return MainServices.rows(new JSONObject().put("Parent", nodes));
        });
        server.on("exchTree/depTree", p -> MainServices.rows(new JSONObject().put("PartNode", partNodes(p.get("path")))));
        server.on("exchTree/localTree", p -> {
            String unit = users.getJSONObject(p.get("sName")).getString("unit");
            JSONObject parent = new JSONObject().put("Parent", new JSONArray().put(new JSONObject().put("bmmc", unit).put("path", unit)));
            return new JSONObject().put("data", new JSONArray().put(parent).put(new JSONObject().put("PartNode", partNodes(unit)))).toString();
        });
        server.on("exchTree/KsTree", p -> MainServices.rows(new JSONObject().put("Parent", ksNodes(null))));
        server.on("exchTree/ksUnitTree", p -> MainServices.rows(new JSONObject().put("Parent", ksNodes(p.get("path")))));
        // companies (units), their departments and people, as attributes
        server.on("exchmail/returnTree", p -> {
            StringBuilder xml = new StringBuilder("<ParentNode>");
            for (String unit : org.keySet()) {
                xml.append("<Parent uid='").append(unit).append("' value='").append(unit).append("'><PartNode>");
                for (String dept : org.get(unit).keySet()) {
                    xml.append("<PNode pid='").append(unit).append("' uid='").append(unit + "/" + dept).append("' value='").append(dept).append("'><PersonNode>");
                    for (String name : org.get(unit).get(dept)) {
                        xml.append("<Person pid='").append(unit + "/" + dept).append("' value='").append(name).append("'/>");
                    }
                    xml.append("</PersonNode></PNode>");
                }
                xml.append("</PartNode></Parent>");
            }
            return xml.append("</ParentNode>").toString();
        });
    }

    /** The departments the path names (a unit: all of its departments), each followed by its people. */
    private JSONArray partNodes(String path) throws JSONException {
        JSONArray nodes = new JSONArray();
        for (String unit : org.keySet()) {
            for (String dept : org.get(unit).keySet()) {
                if (path.equals(unit) || path.equals(unit + "/" + dept)) {
                    nodes.put(new JSONObject().put("bmmc", dept).put("depid", unit + "/" + dept));
                    for (String name : org.get(unit).get(dept)) {
                        nodes.put(new JSONObject().put("ryxm", name).put("depid", unit + "/" + dept));
                    }
                }
            }
        }
        return nodes;
    }

    /** The units the path names (null: all) with their departments; a department's path gives its people. */
    private JSONArray ksNodes(String path) throws JSONException {
        JSONArray nodes = new JSONArray();
        for (String unit : org.keySet()) {
            boolean all = path == null || path.equals(unit);
            if (all) {
                nodes.put(new JSONObject().put("members", unit).put("pid", unit));
            }
            for (String dept : org.get(unit).keySet()) {
                if (all) {
                    nodes.put(new JSONObject().put("bmmc", dept).put("path", unit + "/" + dept).put("pid", unit));
                } else if (path.equals(unit + "/" + dept)) {
                    for (String name : org.get(unit).get(dept)) {
                        nodes.put(new JSONObject().put("ryxm", name).put("depid", unit + "/" + dept));
                    }
                }
            }
        }
        return nodes;
    }

    private List<JSONObject> inbox(String u) throws JSONException {
        String name = users.getJSONObject(u).getString("name");
        return mails(m -> has(m.optJSONArray("to"), name));
    }

    private List<JSONObject> outbox(String u) {
        return mails(m -> u.equals(m.optString("from")));
    }

    private List<JSONObject> departmentInbox(String u) throws JSONException {
        String dept = department(u);
        return mails(m -> mailbox(u) && has(m.optJSONArray("to"), dept));
    }

    /** Department mail sent by the people of the user's department. */
    private List<JSONObject> departmentOutbox(String u) throws JSONException {
        String dept = department(u);
        return mails(m -> {
            JSONArray to = m.optJSONArray("to");
            boolean toMailbox = false;
            for (int i = 0; i < to.length(); i++) {
                toMailbox |= has(mail.optJSONArray("mailboxes"), to.optString(i));
            }
            return toMailbox && mailbox(u) && dept.equals(department(m.optString("from")));
        });
    }

    /** The mails that match, newest first (by time, then by the order they came in). */
    private List<JSONObject> mails(Predicate<JSONObject> which) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = mail.optJSONArray("mails");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (which.test(all.optJSONObject(i))) {
                list.add(all.optJSONObject(i));
            }
        }
        list.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        return list;
    }

    private int unread(List<JSONObject> mails, String u) {
        int n = 0;
        for (JSONObject m : mails) {
            n += has(m.optJSONArray("readBy"), u) ? 0 : 1;
        }
        return n;
    }

    /** One page of a box, with 是否已读 (1 read, 0 unread) for the asking user. */
    private String page(List<JSONObject> box, Map<String, String> p) throws JSONException {
        int size = mail.getInt("pageSize");
        int from = Math.min(box.size(), (Integer.parseInt(p.get("page")) - 1) * size);
        StringBuilder xml = new StringBuilder("<数据><条数>" + box.size() + "</条数>");
        for (JSONObject m : box.subList(from, Math.min(box.size(), from + size))) {
            xml.append("<数据要素>").append(tag("标题", null, m.getString("subject")))
                    .append(tag("是否已读", null, has(m.getJSONArray("readBy"), p.get("userId")) ? "1" : "0"))
                    .append(tag("发送时间", null, m.getString("time"))).append(tag("标识", null, m.getString("id")))
                    .append("</数据要素>");
        }
        return xml.append("</数据>").toString();
    }

    /** A mail: labelled fields (the department screens show the labels) and its attachments. */
    private String content(String id, boolean replyTo) throws JSONException {
        JSONObject m = mail(id);
        if (m == null) {
            return "<数据></数据>";
        }
        String from = users.getJSONObject(m.getString("from")).getString("name");
        StringBuilder to = new StringBuilder();
        for (int i = 0; i < m.getJSONArray("to").length(); i++) {
            to.append(i > 0 ? "," : "").append(m.getJSONArray("to").getString(i));
        }
        StringBuilder xml = new StringBuilder("<数据><数据要素>").append(tag("标识", null, id))
                .append(tag("Subject", "标题", m.getString("subject"))).append(tag("From", "发件人", from))
                .append(tag("SendTo", "收件人", replyTo ? from : to.toString())).append(tag("body", "内容", m.getString("body")))
                .append("</数据要素>");
        JSONArray files = m.getJSONArray("attachments");
        for (int i = 0; i < files.length(); i++) {
            xml.append("<附件>").append(tag("显示名称", null, files.getString(i))).append(tag("名称", null, files.getString(i)))
                    .append(tag("路径", null, id + "/" + files.getString(i))).append("</附件>");
        }
        return xml.append("</数据>").toString();
    }

    private JSONObject mail(String id) {
        List<JSONObject> found = mails(m -> m.optString("id").equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    private JSONObject userByName(String name) {
        for (Iterator<String> it = users.keys(); it.hasNext();) {
            JSONObject u = users.optJSONObject(it.next());
            if (u.optString("name").equals(name)) {
                return u;
            }
        }
        return null;
    }

    private String department(String u) {
        JSONObject user = users.optJSONObject(u);
        return user.optString("unit") + "/" + user.optString("department");
    }

    private boolean mailbox(String u) {
        return has(mail.optJSONArray("mailboxes"), department(u));
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String tag(String name, String label, String text) {
        return "<" + name + (label == null ? "" : " name='" + label + "'") + ">"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    /** sendMail's answer: msg 1044 is a failure, anything else a success. */
    private static String msg(String code) {
        return "<result><msg>" + code + "</msg></result>";
    }

    /** Base32 (RFC 4648), as the screens encode an attachment's content. */
    private static byte[] base32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.replace("=", "").toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits & 0xff);
            }
        }
        return out.toByteArray();
    }
}
