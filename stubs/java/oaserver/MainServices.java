// Stands in for the OA web service's login, home-screen and attachment methods (exch, exchmain,
// enclosure; the real server can't be had), working on main.json: users by id {password, name, unit,
// department, duty, phone, whetherSms, whetherExchange}, version {downlink: "" while no new version is
// published}; attachment files under <oa.data>/files/<document id>/<file name>.
package oaserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainServices {

    public MainServices(final OaServer server) throws JSONException {
        final JSONObject main = server.data("main");
        final JSONObject users = main.getJSONObject("users");

        // errmsg as ActivityLogin reads it: 2 signed in, 1 no such user, 3 wrong password
        server.on("exch/validationUser", p -> {
            JSONObject user = users.optJSONObject(p.get("userId"));
            int code = user == null ? 1 : user.getString("password").equals(p.get("pwdId")) ? 2 : 3;
            return "<result><errmsg>" + code + "</errmsg></result>";
        });

        // home tiles: exchange = files to receive, offiece = work to do, counted by the areas holding them
        server.on("exchmain/homePqwoiunu", p -> {
            String userId = p.get("userId");
            JSONObject user = users.getJSONObject(userId);
            return rows(new JSONObject()
                    .put("exchange", server.count("exchange", userId))
                    .put("offiece", server.count("offiece", userId))
                    .put("whetherSms", user.optInt("whetherSms"))
                    .put("whetherExchange", user.optInt("whetherExchange")));
        });

        // an attachment's bytes, one char a byte as the app's Base64.decode(char[]) reads them; unid is
        // the attachment's path, or the document id with enclousure its file name; -1044: no such file
        server.on("enclosure/getEnclousure", p -> {
            byte[] bytes = server.file(p.get("unid"));
            if (bytes == null) {
                bytes = server.file(p.get("unid") + "/" + p.get("enclousure"));
            }
            return bytes == null ? "-1044" : rows(new JSONObject().put("binaryStream", new String(bytes, "ISO-8859-1")));
        });

        // result 1 (offer the download) while the data publishes a download link for a new version
        server.on("exchmain/updateDown", p -> {
            String link = main.getJSONObject("version").optString("downlink");
            return rows(new JSONObject().put("result", link.isEmpty() ? 0 : 1).put("downlink", link));
        });
    }

    /** {"data":[row]}, the shape the screens read. */
    static String rows(JSONObject row) throws JSONException {
        return new JSONObject().put("data", new JSONArray().put(row)).toString();
    }
}
