// Stand-in for the XmlToJson library's fr.arnaudguyon.xmltojsonlib.XmlToJson: XML text to JSON. Element names keep
// their prefixes; an element with neither attributes nor child elements becomes its text (a string), any other an
// object of its attributes and children (its text under "content"); a name repeated among siblings becomes an array.
package fr.arnaudguyon.xmltojsonlib;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final String xml;

        /**
         * This stub's Builder takes only the XML text, whereas the library's Builder also offers
         * options such as forceList and setContentName to shape the JSON; none of them can be set
         * here.
         */
        public Builder(String xml) {
            this.xml = xml;
        }

        /** Malformed XML gives an empty JSON object. */
        public XmlToJson build() {
            JSONObject root = new JSONObject();
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(xml));
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    put(root, parser.getName(), read(parser));
                }
            } catch (XmlPullParserException | IOException | JSONException e) {
                root = new JSONObject();
            }
            return new XmlToJson(root);
        }

        private static Object read(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
            JSONObject element = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    put(element, parser.getName(), read(parser));
                } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                    text.append(parser.getText());
                }
            }
            String content = text.toString().trim();
            if (element.length() == 0) {
                return content;
            }
            if (!content.isEmpty()) {
                element.put("content", content);
            }
            return element;
        }

        private static void put(JSONObject parent, String name, Object value) throws JSONException {
            Object existing = parent.opt(name);
            if (existing == null) {
                parent.put(name, value);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).put(value);
            } else {
                parent.put(name, new JSONArray().put(existing).put(value));
            }
        }
    }
}
