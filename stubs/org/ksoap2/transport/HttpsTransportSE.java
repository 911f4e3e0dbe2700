// Stand-in for ksoap2's org.ksoap2.transport.HttpsTransportSE: posts a SOAP envelope over HTTPS with the given headers
// and SOAPAction and reads the answer into the envelope. An HTTP error status throws HttpResponseException, unless it
// is a 500 carrying a SOAP Fault, which the envelope then holds. With debug, the texts sent and received are kept in
// requestDump and responseDump.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpsTransportSE {
    private final String host;
    private final int port;
    private final String file;
    private final int timeout;
    private HttpsServiceConnectionSE serviceConnection;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this.host = host;
        this.port = port;
        this.file = file;
        this.timeout = timeout;
    }

    public String getUrl() {
        return "https://" + host + ":" + port + file;
    }

    /** The connection the next call goes over; made once, so callers can set it up before the call. */
    public HttpsServiceConnectionSE getServiceConnection() throws IOException {
        if (serviceConnection == null) {
            serviceConnection = new HttpsServiceConnectionSE(host, port, file, timeout);
        }
        return serviceConnection;
    }

    /**
     * ksoap2's call with headers returns the answer's header list; this stub returns nothing.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        byte[] request = envelope.write();
        if (debug) {
            requestDump = new String(request, StandardCharsets.UTF_8);
        }
        HttpsURLConnection connection = getServiceConnection().connection();
        serviceConnection = null;
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        // A null header list throws here, where ksoap2 skips it.
        for (HeaderProperty header : headers) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        byte[] answer = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        if (debug) {
            responseDump = new String(answer, StandardCharsets.UTF_8);
        }
        if (status >= 300) {
            if (status == 500 && answer.length > 0) {
                try {
                    envelope.parse(answer);
                } catch (IOException | XmlPullParserException notSoap) {
                    envelope.bodyIn = null;
                }
                if (envelope.bodyIn instanceof SoapFault) {
                    return;
                }
            }
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
        if (answer.length > 0) {
            envelope.parse(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
