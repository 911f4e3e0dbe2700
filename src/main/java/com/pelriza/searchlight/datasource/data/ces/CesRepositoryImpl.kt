/*
 * Implements the recorder connection layer as one object that serves as every provider a recorder
 * repository needs: auth tokens, media session ids, self-signed certificate handling, WebRTC
 * configuration and WebSocket creation. getRecorderConnection passes this same instance into each
 * new RecorderRepositoryImpl, so all connections share one selected server, one API service and
 * the same stored preferences. The server and API service are resolved lazily on first use and
 * then stay fixed for the object's lifetime. Certificate handling has two steps: handleException
 * records a rejected certificate under a key, and getSslSocketFactory builds a factory only once a
 * trust manager exists under that key.
 */
package com.pelriza.searchlight.datasource.data.ces

import android.content.Context
import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.data.api.ces.CesApiService
import com.pelriza.searchlight.data.api.ces.WebRtcConfiguration
import com.pelriza.searchlight.data.api.ces.WebRtcConfigurationProvider
import com.pelriza.searchlight.data.api.ces.WebRtcWebSocketFactory
import com.pelriza.searchlight.data.ces.DirectCesApiService
import com.pelriza.searchlight.data.network.SelfSignedCertificateHandler
import com.pelriza.searchlight.data.network.executeNetworkCallOnCurrentDispatcher
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.data.recorder.common.RecorderRepositoryImpl
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.domain.data.CesRepository
import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderConnection
import com.pelriza.searchlight.domain.model.RecorderId
import com.pelriza.searchlight.domain.usecase.internal.RecorderConnectionImpl
import com.pelriza.searchlight.featureflag.FeatureFlagImpl
import com.pelriza.searchlight.providers.ServerProvider
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import com.pelriza.searchlight.webservice.WebserviceBuilder
import java.lang.ref.WeakReference
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class CesRepositoryImpl(
    private val context: Context,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
    private val featureFlag: FeatureFlag = FeatureFlagImpl(context)
) :
    CesRepository,
    AuthTokenProvider,
    MediaSessionRepository,
    SelfSignedCertificateHandler,
    WebRtcConfigurationProvider,
    WebRtcWebSocketFactory {

    private val logTag = "CesRepository"
    /**
     * Weak references let a connection be collected once no caller holds it. Cleared entries stay
     * in the map until the same recorder id is requested again and its entry is overwritten.
     */
    private val connections = mutableMapOf<RecorderId, WeakReference<RecorderConnection>>()

    /**
     * Read from the database only on first access, so a later change of selected server is not
     * seen by this instance.
     */
    private val server by lazy { ServerProvider().getSelectedServerSimple(SLDatabase.getDatabase(context)) }
    private val apiService: CesApiService by lazy { DirectCesApiService(server.getHost(), authTokenProvider = this, selfSignedCertificateHandler = this) }

    override fun getRecorderConnection(recorder: Recorder): RecorderConnection =
        synchronized(connections) {
            connections[recorder.id]
                ?.get()
                ?: RecorderRepositoryImpl(
                    context = context,
                    isDirect = server.isDirect(),
                    coroutineScope = coroutineScope,
                    authTokenProvider = this,
                    mediaSessionRepository = this,
                    webRtcWebSocketFactory = this,
                    webRtcConfigurationProvider = this,
                    selfSignedCertificateHandler = this,
                    featureFlag = featureFlag
                ).let {
                    RecorderConnectionImpl(coroutineScope, recorder, this, it)
                }.also { connections[recorder.id] = WeakReference(it) }
        }

    override suspend fun getRecorderAuthToken(recorder: Recorder): TfResult<String, ConnectionError> {
        // For Direct connections we don't require an auth token and we can just leave it blank
        if (server.isDirect()) return TfResult("", null)

        Log.d(logTag, "Getting token for $recorder")

        // A non-empty stored token skips the network call, and an empty stored token counts as
        // absent.
        UserPreferencesHelper.retrieveSamlToken(recorder.id.value, context).takeIf { it.isNotEmpty() }?.let {
            Log.d(logTag, "Token already fetched for $recorder")
            return TfResult(it, null)
        }

        Log.d(logTag, "Fetching token for $recorder...")
        val token =
            withContext(Dispatchers.IO) {
                executeNetworkCallOnCurrentDispatcher {
                    apiService.callGetSecurityToken(recorder.id.value)
                }
            }
        token.success?.let {
            Log.d(logTag, "Fetching token succeeded for $recorder")
        }
        token.failure?.let {
            Log.w(logTag, "Fetching token failed for $recorder")
        }

        return token
    }

    override fun getAuthToken(): String? =
        SessionProvider(context)
            .getSessionSimple(SLDatabase.getDatabase(context))
            .sessionId

    override fun getMediaSessionId(recorderId: RecorderId): String? =
        UserPreferencesHelper.retrieveVideoSessionID(null, recorderId.value)?.takeIf { it.isNotBlank() }

    override fun setMediaSessionId(recorderId: RecorderId, sessionId: String?) {
        UserPreferencesHelper.persistVideoSessionID(sessionId.orEmpty(), recorderId.value, null)
    }

    override fun handleException(throwable: Throwable, key: String): Boolean {
        // Only a handshake failure whose causes run CertificateException then
        // CertPathValidatorException is handled. Anything else returns false so the caller deals
        // with it.
        if (throwable !is SSLHandshakeException) return false
        Log.v("SelfSignedCertificateHandler", "Handling SSLHandshakeException $key")

        val validatorException = (throwable.cause as? CertificateException)
            ?.cause
            ?.let { it as? CertPathValidatorException }
            ?: return false
        // Index 0 of a certificate path is the server's own certificate.
        val cert = validatorException.certPath.certificates[0] as X509Certificate

        // Only the first rejected certificate per key is recorded. A later failure for the same
        // key returns false rather than replacing it.
        return if (WebserviceBuilder.certMap[key] != null) {
            Log.e("SelfSignedCertificateHandler", "Handling failed, cert already set for $key")
            false
        } else {
            WebserviceBuilder.certMap[key] = cert
            WebserviceBuilder.webServiceTrustManager(key)
            Log.v("SelfSignedCertificateHandler", "Handled for $key")
            true
        }
    }

    override fun getSslSocketFactory(key: String): Pair<SSLSocketFactory, X509TrustManager>? {
        // Returns null until a trust manager has been registered under this key.
        val trustManger = WebserviceBuilder.tmMap[key] ?: return null
        // A fresh TLS context that trusts only this manager. The local name shadows the class's
        // context field.
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManger), null)
        return context.socketFactory to trustManger
    }

    /**
     * Recomputed from preferences on every read. Example: two stored ICE entries, one without a
     * url, yield a single IceConfig. Missing credentials become an empty user and an empty pass,
     * and no stored config gives Empty.
     */
    override val webRtcConfiguration: WebRtcConfiguration get() = UserPreferencesHelper.retrieveWebRTCConfig(null)?.let { config ->
        WebRtcConfiguration(
            enabled = config.enabled,
            iceConfig = config.iceConfig?.mapNotNull { iceConfig ->
                WebRtcConfiguration.IceConfig(
                    url = iceConfig.url ?: return@mapNotNull null,
                    credentials = WebRtcConfiguration.IceConfig.Credentials(
                        user = iceConfig.credential?.user.orEmpty(),
                        pass = iceConfig.credential?.pass.orEmpty()
                    )
                )
            }.orEmpty()
        )
    } ?: WebRtcConfiguration.Empty

    /**
     * Each call asks the lazily built API service for a new socket.
     */
    override fun createWebRtcWebSocket(): FlowWebSocket = apiService.createWebSocket()
}
