// Stands in for the OA web service the app calls (SOAP 1.1 at /AndroidOA/jh/<service>; the real
// server can't be had). The core: HTTP, SOAP in and out, the handler registry and the in-memory data.
// Each data file <oa.data>/<area>.json is loaded at start and its class oaserver.<Area>Services
// (e.g. main.json -> MainServices) is built with this server to register the area's methods.
package oaserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public class OaServer {
    static final String PATH = "/AndroidOA/jh/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NS = "http://ws.apache.org/axis2";

    /** One SOAP method: gets its parameters (names matched ignoring case), returns the result string. */
    public interface Handler {
        String handle(Map<String, String> params) throws Exception;
    }

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, List<ToIntFunction<String>>> counters = new HashMap<String, List<ToIntFunction<String>>>();
    private final Map<String, JSONObject> data = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private File dataDir;
    private HttpServer http;

    /**
     * Registers the handler of "service/method", e.g. "exch/validationUser". Several areas may serve
     * one method: the handler registered last is asked first, and a null answer (not its item) passes
     * the call on to the one before.
     */
    public void on(String key, final Handler handler) {
        final Handler before = handlers.get(key);
        handlers.put(key, before == null ? handler : p -> {
            String result = handler.handle(p);
            return result != null ? result : before.handle(p);
        });
    }

    /** An attachment's bytes by its path ("<document id>/<file name>"), or null. */
    public byte[] file(String path) throws IOException {
        if (files.containsKey(path)) {
            return files.get(path);
        }
        File f = new File(dataDir, "files/" + path);
        return f.isFile() && f.getCanonicalPath().startsWith(new File(dataDir, "files").getCanonicalPath())
                ? Files.readAllBytes(f.toPath()) : null;
    }

    /** Stores an attachment the app sends, under its path. */
    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** Adds a counter to a home count ("offiece", "exchange", ...): userId -> that user's items. */
    public void counter(String name, ToIntFunction<String> counter) {
        if (!counters.containsKey(name)) {
            counters.put(name, new ArrayList<ToIntFunction<String>>());
        }
        counters.get(name).add(counter);
    }

    /** The sum of the counters registered for the name. */
    public int count(String name, String userId) {
        int n = 0;
        for (ToIntFunction<String> c : counters.getOrDefault(name, Collections.<ToIntFunction<String>>emptyList())) {
            n += c.applyAsInt(userId);
        }
        return n;
    }

    /** The live data of an area (its file's content as loaded; handlers change it in place). */
    public JSONObject data(String area) {
        return data.get(area);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Loads the data, registers the areas and serves on the port (0: a free one). */
    public static OaServer start(int port) throws Exception {
        OaServer s = new OaServer();
        s.dataDir = new File(System.getProperty("oa.data", "stubs/oadata"));
        File[] files = s.dataDir.listFiles((d, n) -> n.endsWith(".json"));
        Arrays.sort(files);
        for (File f : files) {
            s.data.put(f.getName().replace(".json", ""), new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
        }
        for (String area : s.data.keySet()) {
            String name = "oaserver." + Character.toUpperCase(area.charAt(0)) + area.substring(1) + "Services";
            Class.forName(name).getConstructor(OaServer.class).newInstance(s);
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext(PATH, s::serve);
        s.http.start();
        return s;
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        int code = 200;
        try {
            KXmlParser xp = new KXmlParser();
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xp.setInput(ex.getRequestBody(), null);
            do {
                xp.nextTag();
            } while (!(xp.getEventType() == XmlPullParser.START_TAG && "Body".equals(xp.getName())));
            xp.nextTag();
            String method = xp.getName();
            Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            while (xp.nextTag() == XmlPullParser.START_TAG) {
                params.put(xp.getName(), xp.nextText());
            }
            String key = ex.getRequestURI().getPath().substring(PATH.length()) + "/" + method;
            Handler h = handlers.get(key);
            if (h == null) {
                throw new IllegalArgumentException("no method " + key);
            }
            out = envelope(NS, method + "Response", NS, "return", h.handle(params));
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = envelope(ENV, "Fault", "", "faultcode", "soapenv:Server", "faultstring", e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** A SOAP 1.1 envelope whose body holds the element ns:name with text children (name, text, ...). */
    static byte[] envelope(String ns, String name, String childNs, String... children) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KXmlSerializer xs = new KXmlSerializer();
        xs.setOutput(bytes, "utf-8");
        xs.startDocument("utf-8", null);
        xs.setPrefix("soapenv", ENV);
        xs.setPrefix("ns", NS);
        xs.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(ns, name);
        for (int i = 0; i < children.length; i += 2) {
            xs.startTag(childNs, children[i]).text(children[i + 1]).endTag(childNs, children[i]);
        }
        xs.endTag(ns, name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        xs.endDocument();
        return bytes.toByteArray();
    }

    /** Runs the server by itself: java oaserver.OaServer [port, default 8080]. */
    public static void main(String[] args) throws Exception {
        OaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OA server on http://127.0.0.1:" + s.getPort() + PATH);
    }
}
