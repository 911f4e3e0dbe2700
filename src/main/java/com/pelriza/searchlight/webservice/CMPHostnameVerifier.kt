/*
 * Hostname checks go straight to the platform's default HTTPS hostname verifier.
 */
package com.pelriza.searchlight.webservice

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class CMPHostnameVerifier : HostnameVerifier {
    override fun verify(requestedHostName: String?, session: SSLSession?): Boolean {
        // The default is read on every call, so a later setDefaultHostnameVerifier takes effect
        // here.
        val hostNameVerifier = HttpsURLConnection
                .getDefaultHostnameVerifier()
        return hostNameVerifier.verify(requestedHostName, session)
    }
}
