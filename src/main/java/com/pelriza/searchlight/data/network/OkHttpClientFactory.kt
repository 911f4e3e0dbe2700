/*
 * Builds the two OkHttp clients: one for the token-authenticated service and one per recorder
 * using its media session id. Each adds logging and the matching cookie interceptor, applies the
 * caller's builder customisation, then sets the hostname verifier last, replacing any the
 * customisation set.
 */
package com.pelriza.searchlight.data.network

import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.model.RecorderAddress
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Both clients take their logging level from here; NONE logs nothing.
 */
fun getLoggingLevel() = HttpLoggingInterceptor.Level.NONE

object OkHttpClientFactory {

    fun createForAuthenticatedCes(
        authTokenProvider: AuthTokenProvider,
        okHttpClientBuilder: OkHttpClient.Builder.() -> OkHttpClient.Builder,
    ): OkHttpClient {
        val cesClient = OkHttpClient.Builder().apply {
            val logging = HttpLoggingInterceptor().apply { level = getLoggingLevel() }
            // Added as an application interceptor, so it sees requests before network interceptors
            // run and never shows the cookie they add.
            addInterceptor(logging)
            addNetworkInterceptor(AuthInterceptor(authTokenProvider))
        }

        return okHttpClientBuilder(cesClient)
            .hostnameVerifier(MarchHostnameVerifier())
            .build()
    }

    fun createForRecorder(
        recorder: RecorderAddress,
        mediaSessionRepository: MediaSessionRepository,
        okHttpClientBuilder: OkHttpClient.Builder.() -> OkHttpClient.Builder,
    ): OkHttpClient {
        val client = OkHttpClient.Builder().apply {
            val logging = HttpLoggingInterceptor().apply { level = getLoggingLevel() }
            addInterceptor(logging)
            addNetworkInterceptor(
                VideoAuthInterceptor(
                    recorderId = recorder.id,
                    mediaSessionRepository = mediaSessionRepository,
                )
            )
        }
        return okHttpClientBuilder(client)
            .hostnameVerifier(MarchHostnameVerifier())
            .build()
    }
}
