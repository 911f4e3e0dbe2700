/*
 * Builds Retrofit service instances for the app's REST APIs, each backed by an OkHttp client that
 * adds session cookies and trusts a certificate fetched per endpoint. A create call wraps its work
 * in an Observable; on subscription getInterceptor reads the current server, calls
 * fetchEndpointsCertificate to fill the shared certMap and tmMap, then installs the matching trust
 * manager through getSSLSocketFactory. Both maps live in the companion object, are keyed by
 * "address:port" strings from getCertKey and are shared by every instance in the process. A trust
 * manager can only exist after its certificate has been stored in certMap, because
 * webServiceTrustManager reads the certificate back from there.
 */
package com.pelriza.searchlight.webservice

import android.content.Context

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.providers.ServerProvider
import com.pelriza.searchlight.providers.SessionProvider
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.webservice.rest.DeviceAuthenticationWebService
import com.pelriza.searchlight.webservice.rest.ResourceTopologyWebService
import com.pelriza.searchlight.webservice.rest.UserWebService

import io.reactivex.Observable

import java.io.ByteArrayInputStream
import java.net.ConnectException
import java.net.URL
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.apache.commons.io.IOUtils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import timber.log.Timber

/**
 * The context may be null; most methods then fall back to an empty URL or a bare default client.
 */
class WebserviceBuilder(val context: Context?) {

    private fun getBaseUrlSimple(): String {
        var baseUrl = ""
        context?.let {
            val server = ServerProvider().getSelectedServerSimple(SLDatabase.getDatabase(context))
            Timber.d("Returning $CES_CLASSIC url: $server")
            baseUrl = String.format("https://${server.ipAddress}:${server.port}/")
        }
        return baseUrl
    }

    /**
     * Builds the HTTP client for one API instance: flag "DVR" shortens both timeouts from 30 to 2
     * seconds, "SKIP_FETCHING" suppresses the certificate download, and the remaining flags are
     * read by CustomInterceptor.
     */
    private fun getInterceptor(interceptorArgs: Map<String, Boolean>, dvrId: String = "0", dvrAddress: String? = null, dvrPort: String? = null): OkHttpClient {
        val dvrRelated = interceptorArgs["DVR"] == true
        val timeoutConn = if (dvrRelated) 2L else TIMEOUT_CONN
        val timeoutRead = if (dvrRelated) 2L else TIMEOUT_READ
        val mainInterceptor = HttpLoggingInterceptor()
        val newInterceptor = CustomInterceptor(context, interceptorArgs, dvrId)
        // At level NONE the logging interceptor is in the chain but writes nothing.
        mainInterceptor.level = HttpLoggingInterceptor.Level.NONE
        context?.let {
            // This return leaves getInterceptor itself, so with no current server the caller gets
            // a client with OkHttp defaults and no session headers.
            val server = SLDatabase.getDatabase(it).serverDao().getCurrentServer(true) ?: return OkHttpClient.Builder().build()
            Timber.d("Returning $CES_CLASSIC request: $server")
            // Must run before the tmMap lookup below, since it is what may create the trust
            // manager for this key.
            fetchEndpointsCertificate(dvrAddress, dvrPort, interceptorArgs["SKIP_FETCHING"] ?: false, context)
            val tm = tmMap[getCertKey(dvrAddress, server.ipAddress, dvrPort, server.port.toString())]
            // Without a stored trust manager the client keeps the platform's default TLS trust.
            return if (tm != null) {
                OkHttpClient.Builder()
                    .addInterceptor(mainInterceptor)
                    .addNetworkInterceptor(newInterceptor)
                    .readTimeout(timeoutRead, TimeUnit.SECONDS)
                    .connectTimeout(timeoutConn, TimeUnit.SECONDS)
                    .sslSocketFactory(getSSLSocketFactory(getCertKey(dvrAddress, server.ipAddress, dvrPort, server.port.toString())), tm)
                    .hostnameVerifier(CMPHostnameVerifier())
                    .build()
            } else OkHttpClient.Builder()
                .addInterceptor(mainInterceptor)
                .addNetworkInterceptor(newInterceptor)
                .readTimeout(timeoutRead, TimeUnit.SECONDS)
                .connectTimeout(timeoutConn, TimeUnit.SECONDS)
                .build()
        }
        return OkHttpClient.Builder().build()
    }

    /**
     * Adds session headers to every request the client sends; as a network interceptor it also
     * runs on each redirect follow-up.
     */
    private class CustomInterceptor(
        val context: Context?,
        val args: Map<String, Boolean>,
        val dvrId: String
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Every branch below assigns res before it is returned.
            lateinit var res: Response
            context?.let {
                val session = SessionProvider(context).getSessionSimple(SLDatabase.getDatabase(context))
                val originalRequest = chain.request()
                Timber.d("Retrieved session, has id: ${session.sessionId != null}")
                // Without a session id the request goes out unchanged, with no encoding or cookie
                // header.
                if (session.sessionId != null) {
                    val requestBuilder = originalRequest.newBuilder()
                        .header(ENCODING, "UTF-8")
                    if (args["SKIP_COOKIE"] != true) {
                        requestBuilder.header(COOKIE, "JSESSIONID=${session.sessionId}")
                    }
                    // header() replaces an existing value, so when both flags allow cookies the
                    // video sessionId cookie overwrites the JSESSIONID one.
                    if (args["VIDEO_COOKIE"] == true) {
                        requestBuilder.header(COOKIE, "sessionId=${UserPreferencesHelper.retrieveVideoSessionID(context, dvrId)}")
                    }
                    val finalRequest = requestBuilder.build()
                    Timber.tag("REQUEST:").d("${finalRequest.method} ${finalRequest.url}")
                    res = chain.proceed(finalRequest)
                } else {
                    res = chain.proceed(originalRequest)
                    Timber.w("Session id was null! $session")
                }
            } ?: run {
                res = chain.proceed(chain.request())
                Timber.w("Context was null!")
            }
            return res
        }
    }

    /**
     * Looks up the trust manager either by a ready key or by joining address and port; with both
     * null the key becomes "null:null", which getCertKey never produces.
     */
    fun getSSLSocketFactory(certKey: String? = null, address: String? = null, port: String? = null): SSLSocketFactory {
        val context = SSLContext.getInstance("TLS")
        val key = certKey ?: "$address:$port"
        Timber.d("Got cert key: $key")
        val tm = tmMap[key]
        Timber.d("Got trust manager: $tm")
        context.init(null, arrayOf<TrustManager?>(tm), SecureRandom())
        return context.socketFactory
    }

    /**
     * fromCallable defers the database reads and certificate fetch until subscription, so the
     * subscriber's scheduler decides which thread does that work; each subscription builds a new
     * client.
     */
    fun createResourceTopologyApiInstance(): Observable<ResourceTopologyWebService> {
        return Observable.fromCallable {
            val client = getInterceptor(emptyMap())
            return@fromCallable Retrofit.Builder()
                .baseUrl(getBaseUrlSimple())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(ResourceTopologyWebService::class.java)
        }
    }

    /**
     * Registers the scalars converter before Gson, so plain String bodies are handled as raw text
     * and other types fall through to Gson.
     */
    fun createUserApiInstance(): Observable<UserWebService> {
        return Observable.fromCallable {
            val client = getInterceptor(emptyMap())
            return@fromCallable Retrofit.Builder()
                .baseUrl(getBaseUrlSimple())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(UserWebService::class.java)
        }
    }

    /**
     * The base URL is resolved eagerly on the calling thread, while the client, and with it the
     * certificate fetch, is built only on subscription.
     */
    fun createDeviceAuthenticationApiInstance(interceptorArgs: Map<String, Boolean>, dvrAddress: String? = null, dvrPort: String? = null, dvrId: String = ""): Observable<DeviceAuthenticationWebService> {
        val url = context?.let { context ->
            ServerProvider().getSelectedServerSimple(SLDatabase.getDatabase(context))
            if (interceptorArgs["DVR"] == true) getDVRUrl(dvrAddress, dvrPort, context) else getBaseUrlSimple()
        } ?: getBaseUrlSimple()
        return Observable.fromCallable {
            val client = getInterceptor(interceptorArgs, dvrId, dvrAddress, dvrPort)
            return@fromCallable Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(DeviceAuthenticationWebService::class.java)
        }
    }

    companion object {
        /**
         * Certificates and trust managers are cached here for the life of the process; entries are
         * only ever added or overwritten, never removed.
         */
        val certMap = hashMapOf<String, X509Certificate>()
        val tmMap = hashMapOf<String, X509TrustManager>()
        const val LIVE_STREAM_FORMAT = "qadp:text"
        const val ARCHIVE_STREAM_FORMAT = "qadp:noskip,text"
        const val COOKIE = "Cookie"
        const val CES_CLASSIC = "CesClassic"
        const val DEVICE = "Device"
        const val DEFAULT_ZONE_BIAS = 480
        const val DEFAULT_PORT_HTTPS = 443
        private const val ENCODING = "Encoding"
        private const val TIMEOUT_CONN = 30L
        private const val TIMEOUT_READ = 30L

        /**
         * Falls back field by field, e.g. all four null give ":".
         */
        private fun getCertKey(dvrAddress: String?, ipAddress: String?, dvrPort: String?, port: String?): String {
            val key = "${dvrAddress ?: ipAddress ?: ""}:${dvrPort ?: port ?: ""}"
            Timber.i("Got cert key: $key")
            return key
        }

        /**
         * Does nothing when the context is null, when there is no current server, when a
         * certificate is already cached for the key, or when skipFetching is true.
         */
        fun fetchEndpointsCertificate(dvrAddress: String?, dvrPort: String?, skipFetching: Boolean = false, context: Context?) {
            context?.let {
                val server = SLDatabase.getDatabase(it).serverDao().getCurrentServer(true) ?: return
                val isSecured = server.isSecured == true
                val serverAddress = server.ipAddress
                val serverPort = server.port
                val cert = certMap[getCertKey(dvrAddress, serverAddress, dvrPort, serverPort.toString())]
                if (isSecured) {
                    try {
                        val certSourcePath = prepareHttpsAddress(dvrAddress, dvrPort, serverAddress, serverPort.toString(), context)
                        if (cert == null && !skipFetching) {
                            Timber.i("Fetching https cert from: $certSourcePath")
                            // The downloaded bytes are discarded; the request matters only because
                            // a failed handshake exposes the server's certificate to the catch
                            // below.
                            IOUtils.toByteArray(URL(certSourcePath))
                        } else Timber.w("Skipped fetching cert: $certSourcePath")
                    } catch (e: SSLHandshakeException) {
                        // The certificate presented in the failed handshake is stored and trusted from now on
                        Timber.d("Handling SSLHandshakeException - cert will be acquired and persisted.")
                        // Reaches the rejected chain through the nested causes and keeps its first
                        // entry, the server's own certificate.
                        val certEx = (e.cause as CertificateException).cause as CertPathValidatorException
                        val newCert = certEx.certPath.certificates[0] as X509Certificate
                        Timber.d("Acquired cert is: ${newCert.sigAlgName}")
                        // The certificate must be stored before webServiceTrustManager runs,
                        // because that method reads it back from certMap by key.
                        certMap[getCertKey(dvrAddress, serverAddress, dvrPort, serverPort.toString())] = newCert
                        webServiceTrustManager(getCertKey(dvrAddress, serverAddress, dvrPort, serverPort.toString()), newCert)
                    } catch (e: ConnectException) {
                        // A refused connection is only logged, leaving the caches unchanged; any
                        // other exception from this branch propagates to the caller.
                        Timber.d("Handling ConnectionException")
                        Timber.d("ConnectionException: $e")
                    }
                } else {
                    try {
                        // On unsecured servers the certificate is downloaded as a file over plain
                        // HTTP instead of being taken from a handshake.
                        val certSourcePath = prepareHttpAddress(dvrAddress, dvrPort, serverAddress, serverPort.toString(), context)
                        if (cert == null && !skipFetching) {
                            Timber.i("Fetching http cert from: $certSourcePath")
                            val byteArray = IOUtils.toByteArray(URL(certSourcePath))
                            ByteArrayInputStream(byteArray).use { caInput ->
                                val cf = CertificateFactory.getInstance("X.509")
                                val newCert = cf.generateCertificate(caInput) as X509Certificate
                                certMap[getCertKey(dvrAddress, serverAddress, dvrPort, serverPort.toString())] = newCert
                                webServiceTrustManager(getCertKey(dvrAddress, serverAddress, dvrPort, serverPort.toString()), newCert)
                            }
                        } else Timber.w("Skipped fetching cert: $certSourcePath")
                    } catch (e: Exception) {
                        Timber.d(e.toString())
                    }
                }
            }
        }

        fun getDVRUrl(address: String? = null, port: String? = null, context: Context?): String {
            return when {
                address != null && port != null -> String.format("https://$address:$port")
                address != null && port == null -> String.format("https://$address")
                context != null -> UserPreferencesHelper.retrieveGlobalDVR(context).let {
                    String.format("https://${it.address}:${it.port}")
                }
                else -> ""
            }
        }

        /**
         * Uses the server's command page only when both DVR values are null; otherwise the DVR URL
         * itself is contacted.
         */
        private fun prepareHttpsAddress(dvrAddress: String?, dvrPort: String?, ipAddress: String?, port: String?, context: Context?): String {
            return if (dvrAddress == null && dvrPort == null) "https://$ipAddress:$port/Command/index.jsp"
            else getDVRUrl(dvrAddress, dvrPort, context)
        }

        private fun prepareHttpAddress(dvrAddress: String?, dvrPort: String?, ipAddress: String?, port: String?, context: Context?): String {
            return if (dvrAddress == null && dvrPort == null) "http://$ipAddress:$port/Command/certificate/DeviceRootCertificate.cer"
            else getDVRUrl(dvrAddress, dvrPort, context).replace("https", "http")
        }

        /**
         * The cert parameter is only logged; the certificate actually trusted is whatever certMap
         * holds for certKey.
         */
        fun webServiceTrustManager(certKey: String, cert: X509Certificate? = null) {
            Timber.d("Creating Trust Manager for $certKey, cert? ${cert?.sigAlgName}")
            val keyStoreType = KeyStore.getDefaultType()
            val savedCert = certMap[certKey]
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with null creates an empty in-memory keystore, so the single "ca" entry
            // becomes the only trust anchor.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", savedCert)
            val tmfAlgorithm: String = TrustManagerFactory.getDefaultAlgorithm()
            val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)
            val trustManagers: Array<TrustManager> = tmf.trustManagers
            // Throws IllegalStateException if the factory does not yield exactly one
            // X509TrustManager, which leaves tmMap unchanged.
            check(trustManagers.size == 1 && trustManagers[0] is X509TrustManager) { "Unexpected default trust managers:" }
            tmMap[certKey] = (trustManagers[0] as X509TrustManager)
        }
    }
}
