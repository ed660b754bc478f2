// Stands in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (library not served
// here): writes bodyOut as a SOAP 1.1 request and reads the reply's first body element into bodyIn,
// each child's text becoming one property.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the method element carries its namespace as the default one, so do its parameters. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void write(XmlSerializer xs) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        xs.startDocument("utf-8", null);
        xs.setPrefix("v", ENV);
        xs.startTag(ENV, "Envelope").startTag(ENV, "Body");
        xs.setPrefix(dotNet ? "" : "n0", body.namespace);
        xs.startTag(body.namespace, body.name);
        String ns = dotNet ? body.namespace : "";
        for (int i = 0; i < body.names.size(); i++) {
            xs.startTag(ns, body.names.get(i));
            if (body.values.get(i) != null) {
                xs.text(body.values.get(i).toString());
            }
            xs.endTag(ns, body.names.get(i));
        }
        xs.endTag(body.namespace, body.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        xs.endDocument();
    }

    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        do {
            xp.nextTag();
        } while (!(xp.getEventType() == XmlPullParser.START_TAG && "Body".equals(xp.getName())));
        xp.nextTag();
        SoapObject result = new SoapObject(xp.getNamespace(), xp.getName());
        while (xp.nextTag() == XmlPullParser.START_TAG) {
            result.addProperty(xp.getName(), xp.nextText());
        }
        bodyIn = result;
    }
}
