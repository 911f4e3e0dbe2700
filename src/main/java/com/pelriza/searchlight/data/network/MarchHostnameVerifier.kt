/*
 * Hostname verifier that defers entirely to the platform default, fetched anew on each check; the
 * client factory installs it on both clients it builds.
 */
package com.pelriza.searchlight.data.network

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class MarchHostnameVerifier : HostnameVerifier {
    override fun verify(requestedHostName: String?, session: SSLSession?): Boolean {
        val hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        // Accepts the host when the platform's default verifier matches it against the session's certificate.
        return hostnameVerifier.verify(requestedHostName, session);
    }
}
