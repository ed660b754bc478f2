// Stands in for the OA web service's SMS platform and address book (exchother; the real server can't
// be had). SMS: the sent messages in sms.json {messages: [{identification, sender (user id), subject
// (the text), phone, sendtime, acceptphoneuser (recipient names)}]}, oldest first; messageSend adds one.
// Address book: the people of main.json's users, their units as the directory's departments (path =
// unit name); a user's optional cornet and officephone are the second and third numbers.
package oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsServices {
    static final int PAGE = 10;

    public SmsServices(final OaServer server) throws JSONException {
        final JSONArray messages = server.data("sms").getJSONArray("messages");
        final JSONObject users = server.data("main").getJSONObject("users");

        // the user's sent messages, newest first; a top-level receipt when the user has sent none
        server.on("exchother/messagePage", p -> {
            List<JSONObject> sent = new ArrayList<JSONObject>();
            for (int i = messages.length() - 1; i >= 0; i--) {
                if (messages.getJSONObject(i).getString("sender").equals(p.get("sName"))) {
                    sent.add(messages.getJSONObject(i));
                }
            }
            if (sent.isEmpty()) {
                return new JSONObject().put("receipt", 0).toString();
            }
            JSONArray data = new JSONArray();
            for (JSONObject m : page(sent, p.get("page"))) {
                data.put(new JSONObject().put("identification", m.get("identification")).put("subject", m.get("subject"))
                        .put("phone", m.get("phone")).put("sendtime", m.get("sendtime"))
                        .put("acceptphoneuser", m.get("acceptphoneuser")));
            }
            return new JSONObject().put("number", sent.size()).put("data", data).toString();
        });

        server.on("exchother/messageSend", p -> {
            messages.put(new JSONObject().put("identification", "sms" + (messages.length() + 1))
                    .put("sender", p.get("sName")).put("subject", p.get("content")).put("phone", p.get("phone"))
                    .put("sendtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
                    .put("acceptphoneuser", p.get("received")));
            return "<result><msg>1</msg></result>";
        });

        // one of the user's own sent messages; no data when it is not theirs
        server.on("exchother/contentMessage", p -> {
            JSONArray data = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.getString("identification").equals(p.get("unid")) && m.getString("sender").equals(p.get("sName"))) {
                    data.put(new JSONObject().put("subject", m.get("subject")).put("phone", m.get("phone"))
                            .put("sendtime", m.get("sendtime")).put("acceptphoneuser", m.get("acceptphoneuser")));
                }
            }
            return new JSONObject().put("data", data).toString();
        });

        // the units, each once, in the order their people come
        server.on("exchother/globalTxlTree", p -> {
            JSONArray parent = new JSONArray();
            List<String> units = new ArrayList<String>();
            for (JSONObject u : people(users, null)) {
                if (!units.contains(u.getString("unit"))) {
                    units.add(u.getString("unit"));
                    parent.put(new JSONObject().put("bmmc", u.getString("unit")).put("path", u.getString("unit")));
                }
            }
            return tree("Parent", parent);
        });

        server.on("exchother/depTxlTree", p -> {
            JSONArray part = new JSONArray();
            for (JSONObject u : people(users, null)) {
                if (u.getString("unit").equals(p.get("path"))) {
                    part.put(person(u));
                }
            }
            return tree("PartNode", part);
        });

        // people whose name, unit, department, duty or a number holds the keyword, paged
        server.on("exchother/adressListSearch", p -> list(people(users, p.get("condition")), p.get("page")));

        server.on("exchother/addressListPage", p -> list(people(users, null), p.get("page")));

        server.on("exchother/contentTxl", p -> {
            JSONObject u = users.optJSONObject(p.get("unid"));
            JSONArray data = new JSONArray();
            if (u != null) {
                data.put(new JSONObject().put("unit", u.getString("unit")).put("name", u.getString("name"))
                        .put("surname", u.getString("name").substring(0, 1)).put("duties", u.getString("duty"))
                        .put("telphone", u.getString("phone")).put("cornet", u.optString("cornet"))
                        .put("officephone", u.optString("officephone")));
            }
            return new JSONObject().put("data", data).toString();
        });
    }

    /** The users (with their id as unid) in the data's order; with a keyword only those it matches. */
    static List<JSONObject> people(JSONObject users, String keyword) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject u = users.getJSONObject(id);
            String text = u.getString("name") + "|" + u.getString("unit") + "|" + u.getString("department") + "|"
                    + u.getString("duty") + "|" + u.getString("phone") + "|" + u.optString("cornet") + "|" + u.optString("officephone");
            if (keyword == null || text.contains(keyword)) {
                list.add(new JSONObject(u.toString()).put("unid", id));
            }
        }
        return list;
    }

    /** One person of a directory tree or search. */
    static JSONObject person(JSONObject u) throws JSONException {
        return new JSONObject().put("unid", u.getString("unid")).put("ryxm", u.getString("name"))
                .put("surname", u.getString("name").substring(0, 1)).put("duties", u.getString("duty"));
    }

    /** A page of people as both address lists read it: number (all matches) and data. */
    static String list(List<JSONObject> people, String page) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject u : page(people, page)) {
            data.put(person(u).put("ryxm_dsp", u.getString("name")).put("rygw", u.getString("duty"))
                    .put("phone", u.getString("phone")).put("telphone", u.optString("officephone"))
                    .put("email", "").put("dummy", ""));
        }
        return new JSONObject().put("number", people.size()).put("data", data).toString();
    }

    /** {"data":[{key: items}]}, the tree shape the directory screens read. */
    static String tree(String key, JSONArray items) throws JSONException {
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put(key, items))).toString();
    }

    /** The items of page n (from 1), PAGE a page. */
    static <T> List<T> page(List<T> items, String n) {
        int from = Math.min(items.size(), (Integer.parseInt(n) - 1) * PAGE);
        return items.subList(from, Math.min(items.size(), from + PAGE));
    }
}
