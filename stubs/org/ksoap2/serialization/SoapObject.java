// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a SOAP element with its properties in order. Its text
// form, which the app parses, is name{property=value; ...; } with nested objects of no named type called anyType.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    public final String namespace;
    public final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        return addProperty(null, name, value);
    }

    public SoapObject addProperty(String namespace, String name, Object value) {
        // Unlike ksoap2, which sets the new property's type from the value's class (or Object for
        // null), this stub leaves type unset.
        PropertyInfo property = new PropertyInfo();
        property.namespace = namespace;
        property.name = name;
        property.setValue(value);
        return addProperty(property);
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public String getPropertyAsString(String name) {
        for (PropertyInfo property : properties) {
            if (name.equals(property.name)) {
                return String.valueOf(property.getValue());
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties) {
            text.append(property.name).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
