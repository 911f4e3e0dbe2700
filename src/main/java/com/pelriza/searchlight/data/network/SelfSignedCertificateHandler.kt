/*
 * Lets a handler supply, per key, an SSL socket factory and trust manager; the extension installs
 * them on a client builder only when the handler returns a pair.
 */
package com.pelriza.searchlight.data.network

import kotlin.Pair
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

interface SelfSignedCertificateHandler {
    fun getSslSocketFactory(key: String): Pair<SSLSocketFactory, X509TrustManager>?
    fun handleException(throwable: Throwable, key: String): Boolean
}

fun SelfSignedCertificateHandler.setupSslSocketFactory(
    builder: OkHttpClient.Builder,
    key: String,
) = builder.apply {
    getSslSocketFactory(key)?.let { (sslSocketFactory, trustManager) ->
        sslSocketFactory(sslSocketFactory, trustManager)
    }
}
