/*
 * Adds a recorder's media session id as a cookie to each request on that recorder's client,
 * passing requests through untouched when no id is stored.
 */
package com.pelriza.searchlight.data.network

import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.model.RecorderId
import okhttp3.Interceptor
import okhttp3.Response

private const val LOG_TAG = "Network.VideoAuthInterceptor"

class VideoAuthInterceptor(
    private val recorderId: RecorderId,
    private val mediaSessionRepository: MediaSessionRepository,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Looked up on every request for the recorder fixed at construction.
        val videoSessionId = mediaSessionRepository.getMediaSessionId(recorderId)
        val request = chain.request()

        // Empty counts as missing, so an empty cookie is never sent.
        return if (videoSessionId.isNullOrEmpty()) {
            chain.proceed(request)
        } else {
            chain.proceed(
                request.newBuilder()
                    .addHeader(WEB_ENCODING, "UTF-8")
                    .addHeader(WEB_COOKIE, "$WEB_VIDEO_SESSION_ID=$videoSessionId")
                    .build()
            )
        }
    }
}
