// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo: one named property of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public String namespace;
    /** The property's type, as its callers give it (a type name); the value's class picks its Marshal. */
    public Object type;
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
