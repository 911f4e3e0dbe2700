/*
 * Talks to a CES host directly over HTTPS through Retrofit and opens an authenticated WebSocket to
 * the same host. Each REST call goes through `call`, which on failure asks the self-signed
 * certificate handler whether to accept the error for this host. If it does, `call` rebuilds the
 * OkHttp client and the Retrofit service and retries. The client and the service are mutable
 * fields that are replaced together. The service must be built after the client, because it
 * captures whichever client is current. The WebSocket has its own client settings and reads the
 * session cookie from the token provider when its headers lambda runs.
 */
package com.pelriza.searchlight.data.ces

import android.net.Uri
import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.data.api.ces.CesApiService
import com.pelriza.searchlight.data.api.ces.dto.WebRTCConfig
import com.pelriza.searchlight.data.network.OkHttpClientFactory
import com.pelriza.searchlight.data.network.SelfSignedCertificateHandler
import com.pelriza.searchlight.data.network.setupSslSocketFactory
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.data.network.websocket.OkHttpFlowWebSocket
import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

internal class DirectCesApiService(
    override val host: String,
    private val authTokenProvider: AuthTokenProvider,
    private val selfSignedCertificateHandler: SelfSignedCertificateHandler,
) : CesApiService {

    companion object {
        private const val WS_CONNECTION_TIMEOUT_SEC = 10L
        /**
         * Applied to both the write and read timeouts of the WebSocket client.
         */
        private const val WS_READ_WRITE_SEC = 10L
    }

    interface RetrofitApiService {

        @GET("/info")
        suspend fun callGetInfoPage(): Response<ResponseBody>

        @GET("/Command/securityToken")
        suspend fun callGetSecurityToken(@Query("deviceid") deviceId: String): String

        /**
         * Without a leading slash this path resolves relative to the base URL. The base URL is the
         * host root, so it ends up under the same root as the other two paths.
         */
        @GET("Command/webrtc/configuration")
        suspend fun callGetWebRTCConfiguration(): WebRTCConfig
    }

    /**
     * Must stay declared before `apiService`, since `createRetrofitApiService` reads this field
     * during initialisation.
     */
    private var okHttpClient: OkHttpClient = createOkHttpClient()
    private var apiService: RetrofitApiService = createRetrofitApiService()

    /**
     * All three REST calls share the certificate-retry behaviour of `call`, so a certificate
     * accepted by the handler is picked up without caller involvement.
     */
    override suspend fun callGetWebRTCConfiguration(): WebRTCConfig = call { apiService.callGetWebRTCConfiguration() }

    override suspend fun callGetInfoPage(): Response<ResponseBody> = call { apiService.callGetInfoPage() }

    override suspend fun callGetSecurityToken(deviceId: String): String = call { apiService.callGetSecurityToken(deviceId) }

    override fun createWebSocket(): FlowWebSocket {
        return OkHttpFlowWebSocket(
            uri = Uri.parse("wss://$host/Command/websocket"),
            headers = {
                val authToken = authTokenProvider.getAuthToken()
                    ?: throw HttpException(
                        createHttpErrorResponse(
                            code = HttpURLConnection.HTTP_UNAUTHORIZED,
                            message = "No auth token",
                        ),
                    )
                mapOf("Cookie" to "JSESSIONID=$authToken")
            },
            buildOkHttpClient = {
                connectTimeout(WS_CONNECTION_TIMEOUT_SEC, TimeUnit.SECONDS)
                writeTimeout(WS_READ_WRITE_SEC, TimeUnit.SECONDS)
                readTimeout(WS_READ_WRITE_SEC, TimeUnit.SECONDS)
            },
            selfSignedCertificateHandler = selfSignedCertificateHandler,
            certificateKey = host,
            debug = false,
        )
    }

    /**
     * If the retry also fails, `recoverCatching` captures that new error and `getOrThrow` rethrows
     * it. Any error the handler declines is rethrown unchanged.
     */
    private suspend inline fun <reified T> call(crossinline action: suspend () -> T) = runCatching {
        action()
    }.recoverCatching { error ->
        // When the certificate handler accepts the error, recreate the client and retry once.
        if (selfSignedCertificateHandler.handleException(error, host)) {
            // The client is rebuilt first so that the new service, built on the next line, wraps
            // the client with the updated SSL setup.
            okHttpClient = createOkHttpClient()
            apiService = createRetrofitApiService()
            action()
        } else {
            throw error
        }
    }.getOrThrow()

    /**
     * Creates [OkHttpClient] for direct CES API service.
     *
     * Note: Call this method when a certificate is changed.
     */
    private fun createOkHttpClient(): OkHttpClient = OkHttpClientFactory.createForAuthenticatedCes(
        authTokenProvider = authTokenProvider,
        okHttpClientBuilder = {
            // Small connection pool with a short keep-alive
            connectionPool(
                ConnectionPool(
                    maxIdleConnections = 1,
                    keepAliveDuration = 10,
                    timeUnit = TimeUnit.SECONDS,
                ),
            )
            selfSignedCertificateHandler.setupSslSocketFactory(
                builder = this,
                key = host,
            )
        },
    )

    /**
     * Creates [RetrofitApiService] for direct CES API service.
     *
     * Note: [okHttpClient] client should be created when a certificate is changed
     * before calling this method.
     */
    private fun createRetrofitApiService(): RetrofitApiService = Retrofit.Builder().apply {
        baseUrl("https://$host/")
        // Scalars is registered before Gson so that a `String` body, such as the security token,
        // is returned raw instead of being parsed as JSON. Gson then handles `WebRTCConfig`.
        addConverterFactory(ScalarsConverterFactory.create())
        addConverterFactory(GsonConverterFactory.create())
        client(okHttpClient)
    }.build().create(RetrofitApiService::class.java)
}
