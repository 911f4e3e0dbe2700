// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: the SOAP version and the namespaces of an envelope.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    public String env = ENV;
    public String xsd = XSD;
    public String xsi = XSI;

    /**
     * Unlike ksoap2, VER10 here keeps the 2001 schema namespaces.
     */
    public SoapEnvelope(int version) {
        this.version = version;
    }
}
