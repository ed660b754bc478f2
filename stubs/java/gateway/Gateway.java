// Stands in for the VPN gateway the SDK signs in to (a sign-in service; the real one can't be had):
// a small HTTPS server on loopback with its own certificate (gateway.p12; clients trust it through
// truststore.p12). It serves the line selection of LineHandler (a portal page at every plain path,
// fit for a direct https vpn_addr, and the line page /lines in the <img src>/win_location form),
// the engine protocol of the engine stand-in GarsadexNbAuth (JSON under /engine/, described there),
// the password change page /por/perinfo.csp its notes point to, and, for a signed-in TWFID header,
// the SSO pages: /por/mobile_sso.csp (the app id's SSO items, Base64 JSON) and
// /por/mobile_sso_record.csp (the address of the SSO record service, plain HTTP on loopback at
// RECORD_PATH: it answers init, idle and ui_info as SSOClient sends them, for a recording that a
// console opened for the app with a 4-digit code (record), and turns the next idle into a capture
// request after capture). Sign-ins follow the plain data file users.json beside it: per user
// "password", an optional "second" step ("password" with "password2", "sms" with "phone", "token"
// with the TOTP secret "token", "challenge" with "challenge"/"reply", "cert"), "certs" (accepted
// certificate subjects, for certificate sign-in and the cert step) and "change_password"; and
// gateway-wide the "lines" ({host}: this gateway), the failed passwords per client address after
// which the graphic code is needed ("randcode_after"), the session "validity", the SSO items per
// app id ("sso") and the SMS rules (resend countdown, code validity, sends per user and per
// address), all in seconds.
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gateway {
    /** Auth types of the engine protocol (IVpnDelegate): all steps done; and the password must change. */
    public static final int DONE = 17, CHANGE = -2;
    public static final String RECORD_PATH = "/cgi-bin/php-cgi/html/appSsoApi.php";
    private static final Map<String, Integer> STEPS = new HashMap<String, Integer>();
    private static final Map<Integer, String> WRONG = new HashMap<Integer, String>();

    static {
        STEPS.put("password", 1);
        STEPS.put("sms", 2);
        STEPS.put("token", 7);
        STEPS.put("challenge", 6);
        STEPS.put("cert", 0);
        WRONG.put(1, "The second password is wrong");
        WRONG.put(2, "The SMS code is wrong or out of date");
        WRONG.put(7, "The token code is wrong");
        WRONG.put(6, "The challenge reply is wrong");
        WRONG.put(0, "The certificate is not accepted");
    }

    /** A sign-in from its first step to its logout, under its TWFID. */
    public static class Session {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String user;
        final JSONObject data;
        /** The step the user must pass next (an auth type), DONE or CHANGE. */
        public volatile int next = DONE;
        /** The device-id hash the engine sent ("harid"). */
        public volatile String device;
        /** When the client last used the session (s since 1970). */
        public volatile long lastAccess = System.currentTimeMillis() / 1000;

        Session(String user, JSONObject data) {
            this.user = user;
            this.data = data;
        }
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /** The last SMS code sent to each phone number. */
    public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
    /** The graphic code last shown to each client address. */
    public final Map<String, String> randCodes = new ConcurrentHashMap<String, String>();
    /** The record service's recordings: the code the console shows, per app id. */
    public final Map<String, String> recordings = new ConcurrentHashMap<String, String>();
    /** The screens the client sent (its ui_info, with "png": the image's size in bytes). */
    public final List<JSONObject> screens = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, Integer> captures = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final Map<String, Integer> smsSends = new HashMap<String, Integer>();
    private final Map<String, Object[]> smsCodes = new HashMap<String, Object[]>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    private JSONObject users;
    private HttpsServer https;
    private HttpServer recordService;

    /** Loads the data (folder: system property gateway.data, default stubs/gateway) and serves on the port (0: a free one). */
    public static Gateway start(int port) throws Exception {
        Gateway g = new Gateway();
        File dir = new File(System.getProperty("gateway.data", "stubs/gateway"));
        g.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "users.json").toPath()), "UTF-8"));
        g.users = g.data.getJSONObject("users");
        char[] password = g.data.getString("keystore_password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(dir, "gateway.p12"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A client certificate is taken as presented (TLS proves its key); sign-in accepts it by subject.
        tls.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        g.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        g.https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        g.https.createContext("/", g::serve);
        g.https.start();
        g.recordService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        g.recordService.createContext(RECORD_PATH, g::recordApi);
        g.recordService.start();
        return g;
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
        recordService.stop(0);
    }

    /** Opens a recording for the app, as its console does; returns the code the console shows. */
    public String record(String appId) {
        String code = String.format("%04d", random.nextInt(10000));
        recordings.put(appId, code);
        return code;
    }

    /** The console asks for the app's current screen, at most this many pixels long. */
    public void capture(String appId, int maxLength) {
        captures.put(appId, maxLength);
    }

    /** A session the user has fully signed in to, as another client sharing it would leave; returns its TWFID. */
    public synchronized String openSession(String user) throws JSONException {
        Session s = new Session(user, users.getJSONObject(user));
        sessions.put(s.id, s);
        return s.id;
    }

    /** The token code of a secret at a time (s since 1970): TOTP, HMAC-SHA1 over 30 s steps, 6 digits. */
    public static String totp(String secret, long time) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 30).array());
        return String.format("%06d", (ByteBuffer.wrap(h, h[h.length - 1] & 15, 4).getInt() & 0x7fffffff) % 1000000);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex).toString("UTF-8"), out;
        int code = 200;
        try {
            synchronized (this) {
                if (path.startsWith("/engine/")) {
                    out = engine((HttpsExchange) ex, path, new JSONObject(body)).toString();
                } else if (path.equals("/lines")) {
                    out = lines(host(ex));
                } else if (path.equals("/por/perinfo.csp")) {
                    out = perinfo(ex.getRequestMethod(), body);
                } else if (path.startsWith("/por/mobile_sso")) {
                    Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("TWFID")));
                    code = s != null && s.next == DONE ? 200 : 403;
                    out = code == 403 ? "Not signed in" : path.equals("/por/mobile_sso.csp") ? sso(ex.getRequestURI().getQuery())
                            : "<SSORecord><RecordUrl>http://127.0.0.1:" + recordService.getAddress().getPort() + "</RecordUrl></SSORecord>";
                } else {
                    out = "<html><body>Gateway</body></html>";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = e.toString();
        }
        byte[] bytes = out.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", path.startsWith("/engine/") ? "application/json" : "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The SSO items of the app named by the query's app_id. */
    private String sso(String query) throws Exception {
        String app = "";
        for (String pair : String.valueOf(query).split("&")) {
            app = pair.startsWith("app_id=") ? URLDecoder.decode(pair.substring(7), "UTF-8") : app;
        }
        JSONArray items = data.getJSONObject("sso").optJSONArray(app);
        return items == null ? "<sso><enable_sso>0</enable_sso></sso>" : "<sso><enable_sso>1</enable_sso><sso_info>"
                + Base64.getEncoder().encodeToString(items.toString().getBytes("UTF-8")) + "</sso_info></sso>";
    }

    /** The record service: init checks the code, idle gets a capture request or stays idle, ui_info is kept. */
    private synchronized void recordApi(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = body(ex);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), json = in.toString("UTF-8");
        byte[] png = null;
        if (type.startsWith("multipart/form-data")) { // parts "json" and "file"; ISO-8859-1 keeps the bytes
            for (String part : in.toString("ISO-8859-1").split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int head = part.indexOf("\r\n\r\n");
                byte[] content = head < 0 ? null : part.substring(head + 4, part.length() - 2).getBytes("ISO-8859-1");
                json = part.contains("name=\"json\"") ? new String(content, "UTF-8") : json;
                png = part.contains("name=\"file\"") ? content : png;
            }
        }
        String out;
        try {
            JSONObject msg = new JSONObject(json), reply = new JSONObject();
            String app = msg.optString("appid"), code = recordings.get(app), kind = msg.optString("client_msg");
            Integer capture = captures.get(app);
            if (code == null || !code.equals(msg.optString("randcode"))) {
                reply.put("result", code == null ? 2 : 1);
            } else if (kind.equals("idle") && capture != null) {
                captures.remove(app);
                reply.put("server_msg", "ui_info").put("maxlength", capture);
            } else {
                reply.put("result", 0);
                if (kind.equals("ui_info")) {
                    screens.add(msg.getJSONObject("ui_info").put("png", png == null ? 0 : png.length));
                }
            }
            out = (kind.equals("idle") && !reply.has("server_msg") ? reply.put("server_msg", "init") : reply).toString();
        } catch (JSONException e) {
            out = "{\"result\":4}";
        }
        byte[] bytes = out.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static ByteArrayOutputStream body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
            in.write(buf, 0, n);
        }
        return in;
    }

    private static String host(HttpExchange ex) {
        return ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
    }

    private String lines(String host) throws JSONException {
        StringBuilder page = new StringBuilder("<html><body>\n");
        JSONArray lines = data.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            String line = lines.getString(i).replace("{host}", host);
            page.append("<img src=\"").append(line).append("/line.png\"> <a onclick='win_location(\"").append(line)
                    .append("\")'>Line ").append(i + 1).append("</a>\n");
        }
        return page.append("</body></html>").toString();
    }

    private JSONObject engine(HttpsExchange ex, String path, JSONObject body) throws Exception {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("TWFID")));
        if (s != null && !path.equals("/engine/session")) {
            s.lastAccess = System.currentTimeMillis() / 1000;
        }
        if (path.equals("/engine/init")) {
            return ok();
        } else if (path.equals("/engine/login")) {
            return login(ex, body.getInt("type"), body.getJSONObject("params"), s, ip, body.optString("harid"));
        } else if (path.equals("/engine/randcode")) {
            String code = String.format("%04d", random.nextInt(10000));
            randCodes.put(ip, code);
            return ok().put("image", Base64.getEncoder().encodeToString(image(code)));
        } else if (path.equals("/engine/sms")) {
            if (s == null || s.next != 2) {
                return new JSONObject().put("result", 1);
            }
            int result = send(s, ip);
            return sms(s).put("result", result);
        } else if (path.equals("/engine/session")) {
            return s != null && s.next == DONE ? ok().put("validity", data.getLong("validity")).put("last_access", s.lastAccess)
                    : fail("The session has ended");
        } else if (path.equals("/engine/logout")) {
            if (s != null) {
                sessions.remove(s.id);
            }
            return ok();
        }
        return fail("Unknown request " + path);
    }

    private JSONObject login(HttpsExchange ex, int type, JSONObject p, Session s, String ip, String device) throws Exception {
        if (type == 10) {
            return s != null && s.next == DONE ? step(s, ip) : fail("The session has ended, please sign in again");
        }
        if (s != null && s.next == type) {
            if (!passes(ex, s, type, p)) {
                return fail(WRONG.get(type));
            }
            s.next = DONE;
            return step(s, ip);
        }
        String name = null;
        if (type == 1) {
            Integer failed = failures.get(ip);
            int after = data.getInt("randcode_after");
            if (failed != null && failed >= after) {
                String code = randCodes.remove(ip);
                if (code == null || !code.equals(p.optString("NamePasswordAuth.svpn_rand_code"))) {
                    return fail("The graphic code is incorrect or has expired");
                }
            }
            name = p.optString("NamePasswordAuth.name");
            JSONObject u = users.optJSONObject(name);
            if (u == null || !u.getString("password").equals(p.optString("NamePasswordAuth.password"))) {
                failures.put(ip, failed = failed == null ? 1 : failed + 1);
                return fail(failed >= after ? "Your address attempted a brute-force login; the graphic code is now needed"
                        : "The user name or password is wrong");
            }
            failures.remove(ip);
        } else if (type == 0) {
            String subject = subject(ex);
            for (Iterator<String> it = users.keys(); it.hasNext() && name == null;) {
                String u = it.next();
                name = accepts(users.getJSONObject(u), subject) ? u : null;
            }
            if (name == null) {
                return fail(WRONG.get(0));
            }
        } else {
            return fail("Sign in with a password or a certificate first");
        }
        s = new Session(name, users.getJSONObject(name));
        s.device = device;
        Integer second = STEPS.get(s.data.optString("second"));
        s.next = second == null || second == 0 && type == 0 ? DONE : second;
        sessions.put(s.id, s);
        if (s.data.optBoolean("change_password")) {
            s.next = CHANGE;
            return fail("The password has expired, change it at https://" + host(ex) + "/por/perinfo.csp").put("twfid", s.id);
        }
        return step(s, ip);
    }

    private boolean passes(HttpsExchange ex, Session s, int type, JSONObject p) throws Exception {
        if (type == 1) {
            return s.data.getString("password2").equals(p.optString("NamePasswordAuth.password"));
        } else if (type == 2) {
            Object[] sent = smsCodes.get(s.user);
            boolean right = fresh(sent) && sent[0].equals(p.optString("Message.Auth.Code"));
            if (right) {
                smsCodes.remove(s.user);
                smsSends.remove(s.user);
                smsSends.remove(ex.getRemoteAddress().getAddress().getHostAddress());
            }
            return right;
        } else if (type == 7) {
            String code = p.optString("Token.Auth.Code");
            long now = System.currentTimeMillis() / 1000;
            return code.equals(totp(s.data.getString("token"), now)) || code.equals(totp(s.data.getString("token"), now - 30));
        } else if (type == 6) {
            return s.data.getString("reply").equals(p.optString("Challenge.Auth.Reply"));
        }
        return accepts(s.data, subject(ex));
    }

    /** The reply to a passed step: the session, the next step and what the client shows for it. */
    private JSONObject step(Session s, String ip) throws Exception {
        JSONObject r = ok();
        if (s.next == 2) {
            boolean valid = fresh(smsCodes.get(s.user));
            if (!valid) {
                send(s, ip);
            }
            r = sms(s).put("result", 0).put("sms_valid", valid);
        } else if (s.next == 6) {
            r.put("challenge", s.data.getString("challenge"));
        }
        return r.put("twfid", s.id).put("user", s.user).put("next", s.next).put("validity", data.getLong("validity"));
    }

    /** Sends a new SMS code: 0 sent, 2 no phone to send to, 3 the user's sends used up, 4 the address's. */
    private int send(Session s, String ip) throws JSONException {
        String phone = s.data.optString("phone");
        if (count(s.user) >= data.getInt("sms_limit")) {
            return 3;
        } else if (count(ip) >= data.getInt("sms_ip_limit")) {
            return 4;
        } else if (phone.isEmpty()) {
            return 2;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsSends.put(s.user, count(s.user) + 1);
        smsSends.put(ip, count(ip) + 1);
        smsCodes.put(s.user, new Object[] {code, System.currentTimeMillis()});
        sms.put(phone, code);
        return 0;
    }

    private JSONObject sms(Session s) throws JSONException {
        Object[] sent = smsCodes.get(s.user);
        long wait = sent == null ? 0 : data.getLong("sms_countdown") - (System.currentTimeMillis() - (Long) sent[1]) / 1000;
        return new JSONObject().put("sms_phone", s.data.optString("phone")).put("sms_countdown", Math.max(0, wait));
    }

    private boolean fresh(Object[] sent) throws JSONException {
        return sent != null && System.currentTimeMillis() - (Long) sent[1] < data.getLong("sms_valid") * 1000;
    }

    private int count(String key) {
        Integer n = smsSends.get(key);
        return n == null ? 0 : n;
    }

    private static String subject(HttpsExchange ex) {
        try {
            return ((X509Certificate) ex.getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static boolean accepts(JSONObject user, String subject) {
        JSONArray certs = user.optJSONArray("certs");
        for (int i = 0; certs != null && i < certs.length(); i++) {
            if (certs.optString(i).equals(subject)) {
                return true;
            }
        }
        return false;
    }

    /** The code as seven-segment digits in a PNG. */
    private static byte[] image(String code) throws IOException {
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] segments = {{2, 0, 10, 2}, {12, 2, 2, 12}, {12, 16, 2, 12}, {2, 28, 10, 2}, {0, 16, 2, 12}, {0, 2, 2, 12}, {2, 14, 10, 2}};
        BufferedImage img = new BufferedImage(20 * code.length() + 8, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            for (int k = 0; k < 7; k++) {
                if ((digits[code.charAt(i) - '0'] >> k & 1) != 0) {
                    int[] r = segments[k];
                    g.fillRect(4 + 20 * i + r[0], 3 + r[1], r[2], r[3]);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** The password change page: a form; its POST (name, old, new) sets the new password. */
    private String perinfo(String method, String body) throws Exception {
        String message = "";
        if (method.equals("POST")) {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            JSONObject u = users.optJSONObject(form.get("name"));
            String fresh = form.get("new");
            if (u != null && u.getString("password").equals(form.get("old")) && fresh != null && !fresh.isEmpty()) {
                u.put("password", fresh).remove("change_password");
                message = "The password is changed.";
            } else {
                message = "The name or the password is wrong.";
            }
        }
        return "<html><body><p>" + message + "</p><form method=\"post\">Name <input name=\"name\"> Password <input name=\"old\" type=\"password\">"
                + " New password <input name=\"new\" type=\"password\"> <input type=\"submit\"></form></body></html>";
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0);
    }

    private static JSONObject fail(String note) throws JSONException {
        return new JSONObject().put("result", 1).put("note", note);
    }

    /** Runs the gateway by itself: java gateway.Gateway [port, default 4443]. */
    public static void main(String[] args) throws Exception {
        Gateway g = start(args.length > 0 ? Integer.parseInt(args[0]) : 4443);
        System.out.println("Gateway on https://127.0.0.1:" + g.getPort());
    }
}
