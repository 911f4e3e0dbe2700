// Stand-in for ksoap2's org.ksoap2.transport.HttpsServiceConnectionSE: the HTTPS connection of one SOAP call, opened
// (not yet connected) when made. Callers reach its private field `connection` by reflection.
package org.ksoap2.transport;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSE {
    private final HttpsURLConnection connection;

    public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
        connection = (HttpsURLConnection) new URL("https", host, port, file).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
        connection.setSSLSocketFactory(socketFactory);
    }

    HttpsURLConnection connection() {
        return connection;
    }
}
