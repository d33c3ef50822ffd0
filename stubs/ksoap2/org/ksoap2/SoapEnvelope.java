/*
 * Stand-in for ksoap2's envelope handling (ksoap2 is served by no registry here): writes a SOAP 1.1
 * envelope around a SoapObject and reads one back with a pull parser. An element with children
 * becomes a SoapObject, a text element a SoapPrimitive, an empty element an empty "anyType" object.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike ksoap2's SoapEnvelope, which is built with a SOAP version and holds the outgoing and
 * incoming bodies as fields, this class has no instances and offers only static write and read.
 */
public final class SoapEnvelope {

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private SoapEnvelope() {
    }

    /** The envelope around body; a fault when faultstring is not null. */
    public static String write(SoapObject body, String faultstring) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        if (faultstring != null) {
            xml.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>")
                    .append(escape(faultstring)).append("</faultstring></soap:Fault>");
        } else {
            xml.append('<').append(body.getName()).append(" xmlns=\"").append(body.getNamespace()).append("\">");
            writeProperties(xml, body);
            xml.append("</").append(body.getName()).append('>');
        }
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            xml.append('<').append(name).append('>');
            if (value instanceof SoapObject) {
                writeProperties(xml, (SoapObject) value);
            } else if (value != null) {
                xml.append(escape(String.valueOf(value)));
            }
            xml.append("</").append(name).append('>');
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The first element of the body (the operation or its response); a fault is thrown. */
    public static SoapObject read(InputStream in) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, "utf-8");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && !(ENV.equals(parser.getNamespace()) && ("Envelope".equals(parser.getName()) || "Body".equals(parser.getName())))) {
                    Object element = readElement(parser);
                    if ("Fault".equals(parser.getName()) && element instanceof SoapObject) {
                        throw new SoapFault(((SoapObject) element).getPropertyAsString("faultstring"));
                    }
                    return element instanceof SoapObject ? (SoapObject) element
                            : new SoapObject(parser.getNamespace(), parser.getName()).addProperty(parser.getName(), element);
                }
            }
            throw new IOException("empty SOAP body");
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (object != null) {
            return object;
        }
        return text.length() == 0 ? new SoapObject(namespace, "anyType") : new SoapPrimitive(namespace, name, text.toString());
    }
}
