/*
 * Attaches the current session token as a session cookie to every outgoing request, leaving
 * requests unchanged when no token is available.
 */
package com.pelriza.searchlight.data.network

import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.util.log.Log
import okhttp3.Interceptor
import okhttp3.Response

private const val LOG_TAG = "Network.AuthInterceptor"

class AuthInterceptor(private val authTokenProvider: AuthTokenProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Read on each request, so a new or cleared token applies to the next call without
        // rebuilding the client.
        val authToken = authTokenProvider.getAuthToken()
        val request = chain.request()

        Log.d(LOG_TAG, "Current sessionId present=${authToken != null}")

        return if (authToken != null)
            chain.proceed(
                request.newBuilder()
                    .addHeader(WEB_ENCODING, "UTF-8")
                    .addHeader(WEB_COOKIE, "$WEB_SESSION_ID=$authToken")
                    .build()
            )
        else
            chain.proceed(request)
    }
}
