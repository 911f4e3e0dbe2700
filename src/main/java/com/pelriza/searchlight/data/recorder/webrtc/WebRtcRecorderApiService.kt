/*
 * Serves recorder API calls over a WebRTC peer connection. Each HTTP-style call first looks up its
 * credential and formats a raw request with the request factory. It then hands the request to the
 * data channel handler and suspends until the raw reply is parsed into a Retrofit Response. When a
 * credential is missing, the call ends with a locally built 401 and sends nothing.
 */
package com.pelriza.searchlight.data.recorder.webrtc

import android.net.Uri

import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.data.api.recorder.RecorderApiService
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.data.recorder.webrtc.connection.WebRtcPeerConnection
import com.pelriza.searchlight.data.recorder.webrtc.datachannel.WebRtcDataChannelHandler
import com.pelriza.searchlight.data.recorder.webrtc.datachannel.WebRtcDataChannelWebSocket
import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import com.pelriza.searchlight.data.recorder.webrtc.util.parseRawHttpRequest
import com.pelriza.searchlight.data.recorder.webrtc.util.parseRawHttpResponse
import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.domain.model.RecorderAddress
import com.pelriza.searchlight.domain.model.awaitOpenedState
import com.pelriza.searchlight.domain.model.getAddress
import com.pelriza.searchlight.domain.model.getBaseUrl
import com.pelriza.searchlight.util.result.getOrThrow

import java.net.ConnectException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

class WebRtcRecorderApiService(
    private val coroutineScope: CoroutineScope,
    private val recorder: RecorderAddress,
    private val peerConnection: WebRtcPeerConnection,
    private val authTokenProvider: AuthTokenProvider,
    private val mediaSessionRepository: MediaSessionRepository,
    private val featureFlag: FeatureFlag,
) : RecorderApiService {
    override suspend fun callAuthenticateDevice(token: String): Response<ResponseBody> {
        // Without a token, the call returns 401 and never opens the peer connection; the device
        // token becomes the body, while this token fills the cookie.
        val authToken =
            authTokenProvider.getAuthToken()
                ?: return createHttpErrorResponse(401) // can't call without a token :(
        val requestData =
            createAuthRequest(
                path = "/tokens/local",
                sessionId = authToken,
                content = token,
                host = recorder.getAddress(),
            )
        return callHttpSingleRequest(requestData)
    }

    override suspend fun callLogoutOnRecorder(): Response<ResponseBody> {
        val mediaSessionId =
            mediaSessionRepository.getMediaSessionId(recorder.id)
                ?: return createHttpErrorResponse(401) // can't call without a session :(
        // Logout sends an empty body and asks for the connection to be closed, with this
        // recorder's media session as the cookie.
        val requestData =
            createCloseRequest(
                path = "/Logout",
                videoSessionId = mediaSessionId,
                content = "",
                host = recorder.getAddress(),
            )
        return callHttpSingleRequest(requestData)
    }

    override suspend fun callSoapAction(
        soapAction: String,
        soapEnvelope: String,
    ): String {
        // This call returns the body string rather than a Response, so a missing session is thrown
        // as an HttpException instead of returned.
        val mediaSessionId =
            mediaSessionRepository.getMediaSessionId(recorder.id)
                ?: throw HttpException(createHttpErrorResponse(401)) // can't call without a session :(
        val requestData =
            createSoapRequest(
                path = "/device_ws",
                videoSessionId = mediaSessionId,
                soapAction = soapAction,
                content = soapEnvelope,
                host = recorder.getAddress(),
            )
        val response = callHttpSingleRequest(requestData)
        // Any non-2xx status is thrown as an HttpException that carries the whole response.
        return if (response.isSuccessful) response.body()!!.string() else throw HttpException(response)
    }

    private suspend fun callHttpSingleRequest(requestData: String): Response<ResponseBody> {
        val dataHandler = getWebRtcDataChannelHandlerOrThrow()
        // Bridges the callback-based handler to a suspend call. On success, the raw bytes are
        // decoded and parsed against a URL rebuilt from the recorder base URL and the request
        // text. On failure, a null error becomes ConnectException("Cancelled"). The isActive
        // checks stop a second resume when a callback arrives after cancellation.
        return suspendCancellableCoroutine { cont ->
            val req =
                WebRtcDataChannelHandler.Request.Single(
                    requestData.encodeToByteArray(),
                    { rawResponse ->
                        if (cont.isActive) cont.resume(
                            parseRawHttpResponse(
                                requestUrl = parseRawHttpRequest(recorder.getBaseUrl(), requestData),
                                rawHttpResponse = rawResponse.decodeToString(),
                            ),
                        )
                    },
                    { throwable -> if (cont.isActive) cont.resumeWithException(throwable ?: ConnectException("Cancelled")) },
                )
            // A false return means the handler did not take the request, so the caller fails at
            // once with ConnectException("Closed").
            if (!dataHandler.sendRequest(req)) {
                cont.resumeWithException(ConnectException("Closed"))
            }
            // Cancelling the caller also cancels the request held by the handler.
            cont.invokeOnCancellation {
                dataHandler.cancel(req)
            }
        }
    }

    override fun createWebSocket(path: String): FlowWebSocket {
        // The recorder address is set as an already encoded authority, so it is used as given
        // without re-escaping.
        val httpsUrl =
            Uri
                .Builder()
                .scheme("wss")
                .encodedAuthority(recorder.getAddress())
                .path(path)
                .build()
        val debugMessagesEnabled = featureFlag.isFeatureEnabled(FeatureFlag.Feature.DebugQadpParser)
        // Raw debug logging stays off; only parser debugging follows the feature flag.
        return WebRtcDataChannelWebSocket(coroutineScope, httpsUrl, peerConnection, debug = false, debugQadpParser = debugMessagesEnabled)
    }

    /**
     * Closes the peer connection that web sockets from this service were also given.
     */
    override fun close() = peerConnection.close()

    private suspend fun getWebRtcDataChannelHandlerOrThrow(): WebRtcDataChannelHandler {
        // open() runs before every request; the awaited opened state then supplies the data
        // channel handler, or a ConnectException is thrown when it yields none.
        peerConnection.open()
        return peerConnection.stateFlow.awaitOpenedState().getOrThrow(ConnectException())
    }
}
