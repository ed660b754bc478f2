// Stands in for ksoap2's org.ksoap2.transport.HttpTransportSE (library not served here): POSTs the
// envelope to the URL as SOAP 1.1 over HttpURLConnection and parses the reply into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private final String url;
    private final int timeout;
    /** Set by the caller; the request and reply dumps it keeps in the library are read by no caller here. */
    public boolean debug;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        conn.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
        try {
            OutputStream out = conn.getOutputStream();
            KXmlSerializer xs = new KXmlSerializer();
            xs.setOutput(out, "utf-8");
            envelope.write(xs);
            out.close();
            InputStream in = conn.getInputStream();
            KXmlParser xp = new KXmlParser();
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xp.setInput(in, null);
            envelope.parse(xp);
            in.close();
        } finally {
            conn.disconnect();
        }
    }
}
