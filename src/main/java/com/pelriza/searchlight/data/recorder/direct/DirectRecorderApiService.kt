/*
 * Sends HTTP requests and opens web sockets to a recorder reached directly by its address. HTTP
 * calls go to a private Retrofit interface backed by an OkHttp client built for this recorder, and
 * every call runs through `call`. When the certificate handler accepts a failure, `call` rebuilds
 * the client and the Retrofit service and retries the call once. Web sockets get their own client
 * settings through OkHttpFlowWebSocket, and `close` stops the current HTTP client's dispatcher.
 */
package com.pelriza.searchlight.data.recorder.direct

import android.net.Uri
import com.pelriza.searchlight.data.api.recorder.RecorderApiService
import com.pelriza.searchlight.data.network.OkHttpClientFactory
import com.pelriza.searchlight.data.network.SelfSignedCertificateHandler
import com.pelriza.searchlight.data.network.setupSslSocketFactory
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.data.network.websocket.OkHttpFlowWebSocket
import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.domain.model.RecorderAddress
import com.pelriza.searchlight.domain.model.getAddress
import com.pelriza.searchlight.domain.model.getBaseUrl
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/** An implementation for direct connected recorders. */
class DirectRecorderApiService(
    private val recorder: RecorderAddress,
    private val mediaSessionRepository: MediaSessionRepository,
    private val selfSignedCertificateHandler: SelfSignedCertificateHandler,
    private val featureFlag: FeatureFlag
) : RecorderApiService {

    /**
     * Must stay declared above apiService, because createRetrofitApiService reads this field while
     * building the Retrofit instance.
     */
    private var okHttpClient = createOkHttpClient()
    private var apiService = createRetrofitApiService()

    override suspend fun callAuthenticateDevice(token: String): Response<ResponseBody> = call {
        apiService.callAuthenticateDevice(token)
    }

    override suspend fun callLogoutOnRecorder(): Response<ResponseBody> = call {
        apiService.callLogoutOnRecorder()
    }

    override suspend fun callSoapAction(soapAction: String, soapEnvelope: String): String = call {
        apiService.callSoapAction(soapAction, soapEnvelope)
    }

    /**
     * The socket uses wss to the same address as the HTTP calls, with its own shorter timeouts,
     * and passes that address as the certificate key, as the HTTP path does.
     */
    override fun createWebSocket(path: String): FlowWebSocket {
        val debug = featureFlag.isFeatureEnabled(FeatureFlag.Feature.DebugWebSocketDirect)
        return OkHttpFlowWebSocket(
            uri = Uri.Builder().scheme("wss")
                .encodedAuthority(recorder.getAddress())
                .encodedPath(path)
                .build(),
            buildOkHttpClient = {
                writeTimeout(WS_READ_WRITE_SEC, TimeUnit.SECONDS)
                readTimeout(WS_READ_WRITE_SEC, TimeUnit.SECONDS)
                pingInterval(WS_PING_INTERVAL_SEC, TimeUnit.SECONDS)
                connectTimeout(WS_CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS)
            },
            selfSignedCertificateHandler = selfSignedCertificateHandler,
            certificateKey = recorder.getAddress(),
            debug = debug
        )
    }

    /**
     * Only the client held right now is shut down.
     */
    override fun close() {
        okHttpClient.dispatcher.executorService.shutdown()
    }

    /** Wraps the [action] in the self signed certificate workflow. */
    private inline fun <T> call(action: () -> T): T = try {
        // A failure from the retry below is not handled again; it propagates to the caller.
        action.invoke()
    } catch (throwable: Throwable) {
        // The client is rebuilt before the service, because the new service binds to whichever
        // client the field holds at build time. The new client picks up the certificate state the
        // handler has just recorded for this address.
        if (selfSignedCertificateHandler.handleException(throwable, recorder.getAddress())) {
            okHttpClient = createOkHttpClient()
            apiService = createRetrofitApiService()
            action.invoke()
        } else {
            throw throwable
        }
    }

    private fun createOkHttpClient(): OkHttpClient = OkHttpClientFactory.createForRecorder(recorder, mediaSessionRepository) {
        connectTimeout(HTTP_CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS)
        readTimeout(HTTP_READ_WRITE_SEC, TimeUnit.SECONDS)
        writeTimeout(HTTP_READ_WRITE_SEC, TimeUnit.SECONDS)
        // Keeps at most one idle connection, for 10 seconds.
        connectionPool(ConnectionPool(1, HTTP_CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS))
        // The socket factory is keyed by the recorder address, the same key that `call` passes to
        // handleException.
        selfSignedCertificateHandler.setupSslSocketFactory(this, recorder.getAddress())
    }

    /**
     * Scalars comes first, so String bodies and String results go through as plain text. SimpleXml
     * handles only types that Scalars cannot.
     */
    private fun createRetrofitApiService(): RetrofitApiService = Retrofit.Builder()
        .baseUrl(recorder.getBaseUrl())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(SimpleXmlConverterFactory.create())
        .client(okHttpClient)
        .build()
        .create(RetrofitApiService::class.java)

    private interface RetrofitApiService {

        @POST("/tokens/local")
        suspend fun callAuthenticateDevice(@Body credentials: String): Response<ResponseBody>

        // The SOAP action travels in a header and the envelope is the raw request body. The reply
        // body comes back as a String.
        @POST("/device_ws")
        @Headers("Content-Type: text/xml; charset=utf-8")
        suspend fun callSoapAction(
            @Header("SOAPAction") action: String,
            @Body soapEnvelope: String
        ): String

        @GET("/Logout")
        suspend fun callLogoutOnRecorder(): Response<ResponseBody>
    }

    companion object {

        /**
         * With a 3-second read timeout and a 4-second ping interval, a socket that gets no data
         * for 3 seconds times out before the next ping is sent.
         */
        private const val WS_READ_WRITE_SEC = 3L
        private const val WS_CONNECTION_TIMEOUT_SEC = 5L
        private const val WS_PING_INTERVAL_SEC = 4L
        private const val HTTP_CONNECTION_TIMEOUT_SEC = 10L
        /**
         * Derived from the connection timeout: 10 / 2 gives 5 seconds for both reads and writes.
         */
        private const val HTTP_READ_WRITE_SEC = HTTP_CONNECTION_TIMEOUT_SEC / 2
    }
}
