// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the request SoapObject into a SOAP
// envelope, values of mapped classes through their Marshal, and reads the answer's body back into SoapObjects,
// SoapPrimitives, values of mapped xsi:types, or a SoapFault. With dotNet the request's elements sit in its
// namespace without prefixes.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static class Mapping {
        final String namespace;
        final String name;
        final Class<?> type;
        final Marshal marshal;

        Mapping(String namespace, String name, Class<?> type, Marshal marshal) {
            this.namespace = namespace;
            this.name = name;
            this.type = type;
            this.marshal = marshal;
        }
    }

    private final List<Mapping> mappings = new ArrayList<>();
    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        // This stub starts with no mappings, unlike ksoap2, whose constructor registers its
        // default marshal for basic xsd types such as string, int and boolean.
        super(version);
    }

    public void addMapping(String namespace, String name, Class<?> type, Marshal marshal) {
        mappings.add(new Mapping(namespace, name, type, marshal));
    }

    public Object getOutputSoapObject() {
        return bodyOut;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the answer's body element; throws the answer's SoapFault. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        // Only the first property comes back here, while ksoap2 returns a Vector of all the
        // properties when the body element has more than one.
        if (bodyIn instanceof SoapObject && !((SoapObject) bodyIn).properties.isEmpty()) {
            return ((SoapObject) bodyIn).properties.get(0).getValue();
        }
        return null;
    }

    /**
     * ksoap2's envelope writes to a given XmlSerializer and parses from an XmlPullParser; this
     * stub makes its own and works on byte arrays instead.
     */
    public byte[] write() throws IOException, XmlPullParserException {
        SoapObject request = (SoapObject) bodyOut;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlSerializer writer = XmlPullParserFactory.newInstance().newSerializer();
        writer.setOutput(bytes, "UTF-8");
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header").endTag(env, "Header");
        writer.startTag(env, "Body");
        writer.setPrefix(dotNet ? "" : "n0", request.namespace);
        writer.startTag(request.namespace, request.name);
        writeProperties(writer, request, dotNet ? request.namespace : "");
        writer.endTag(request.namespace, request.name);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
        writer.endDocument();
        return bytes.toByteArray();
    }

    private void writeProperties(XmlSerializer writer, SoapObject object, String namespace) throws IOException {
        for (PropertyInfo property : object.properties) {
            String elementNamespace = property.namespace != null ? property.namespace : namespace;
            Object value = property.getValue();
            writer.startTag(elementNamespace, property.name);
            if (value == null) {
                writer.attribute(xsi, "nil", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value, namespace);
            } else {
                Marshal marshal = marshalFor(value.getClass());
                if (marshal != null) {
                    marshal.writeInstance(writer, value);
                } else {
                    writer.text(value.toString());
                }
            }
            writer.endTag(elementNamespace, property.name);
        }
    }

    private Marshal marshalFor(Class<?> type) {
        for (Mapping mapping : mappings) {
            if (mapping.type == type) {
                return mapping.marshal;
            }
        }
        return null;
    }

    public void parse(byte[] answer) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(answer), null);
        parser.nextTag(); // Envelope
        while (parser.nextTag() == XmlPullParser.START_TAG && !parser.getName().equals("Body")) {
            skip(parser);
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            bodyIn = null;
        } else if (parser.getName().equals("Fault")) {
            SoapObject fault = (SoapObject) read(parser);
            bodyIn = new SoapFault(text(fault, "faultcode"), text(fault, "faultstring"));
        } else {
            bodyIn = read(parser);
        }
    }

    private static String text(SoapObject object, String name) {
        for (PropertyInfo property : object.properties) {
            if (name.equals(property.name)) {
                return String.valueOf(property.getValue());
            }
        }
        return null;
    }

    /** Reads the element the parser is on, leaving the parser on its end tag. */
    private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        if ("true".equals(parser.getAttributeValue(xsi, "nil"))) {
            skip(parser);
            return null;
        }
        String type = parser.getAttributeValue(xsi, "type");
        String typeName = type == null ? "anyType" : type.substring(type.indexOf(':') + 1);
        if (type != null) {
            String typeNamespace = parser.getNamespace(type.contains(":") ? type.substring(0, type.indexOf(':')) : "");
            for (Mapping mapping : mappings) {
                if (mapping.name.equals(typeName) && mapping.namespace.equals(typeNamespace)) {
                    return mapping.marshal.readInstance(parser, typeNamespace, typeName, new PropertyInfo());
                }
            }
        }
        SoapObject object = new SoapObject(namespace, typeName);
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String childNamespace = parser.getNamespace();
                String childName = parser.getName();
                object.addProperty(childNamespace, childName, read(parser));
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            }
        }
        if (object.properties.isEmpty() && text.toString().trim().length() > 0) {
            return new SoapPrimitive(namespace, name, text.toString());
        }
        return object;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
        }
    }
}
