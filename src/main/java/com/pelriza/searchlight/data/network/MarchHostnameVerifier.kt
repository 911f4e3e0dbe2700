package com.pelriza.searchlight.data.network

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class MarchHostnameVerifier : HostnameVerifier {
    override fun verify(requestedHostName: String?, session: SSLSession?): Boolean {
        val hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        // Accepts the host when it matches the session's peer host, ignoring case.
        return requestedHostName.equals(session?.peerHost, ignoreCase = true);
    }
}
