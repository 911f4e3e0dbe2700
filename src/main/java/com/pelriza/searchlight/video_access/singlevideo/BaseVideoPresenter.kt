/*
 * Decides whether each recorder saved in user preferences is reached over a direct authenticated
 * connection or over WebRTC, and prepares the credentials for that path. checkConnectionType first
 * checks whether setup can be skipped. If not, it fetches and stores a SAML token per recorder,
 * then getRecorderSessionIds authenticates each recorder and stores its video session id. Network
 * failures are turned into made-up 2xx responses: 256 after a certificate handshake failure, whose
 * certificate is stored for that host and port, and 257 when the recorder is marked
 * WebRTC-capable. On completion the caller's setup callback runs, or triggerWebRTCConnection if
 * any recorder fell back to WebRTC.
 */
package com.pelriza.searchlight.video_access.singlevideo

import android.content.Context
import android.content.Intent
import com.pelriza.searchlight.base.BasePresenter
import com.pelriza.searchlight.connection.webrtc.CMPResponseBody
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.webservice.WebserviceBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLHandshakeException
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.webrtc.DataChannel
import retrofit2.Response
import timber.log.Timber

open class BaseVideoPresenter(
    context: Context?
) : BasePresenter(context) {

    /**
     * Holds the subscriptions from connectWebRTC and checkConnectionType; clear() releases these
     * together with the base container used by reAuth and getRecorderSessionIds.
     */
    private val webRTCDisposable = CompositeDisposable()
    /**
     * Filled by callers through addToConnectionStateDisposable and released only by
     * clearConnectionStateDisposable, never by clear().
     */
    val connectionStateDisposable = CompositeDisposable()

    /**
     * Runs authenticateDevice again as its own subscription on the base container; tryDirectAuth
     * calls it for a 256 response, after the recorder's certificate was stored. Callers do not
     * wait for it.
     */
    fun reAuth(dvr: DVR, samlToken: String, context: Context) {

        compositeDisposable.add(authenticateDevice(samlToken, dvr, context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (BasePresenter.HTTP_40X_CODES.any { it == response.code() }) {
                    Timber.tag("WEB_RTC DIRECT")
                        .w("re-auth failed with ${response.code()}, going WEBRTC for dvr ${dvr.id}")
                    CommandUtils().markDVRAsWebRTCCapable(dvr, context)
                    Response.success(257, CMPResponseBody(dvr, samlToken))
                    return@subscribe
                }

                Timber.tag("WEB_RTC DIRECT").d("VSID for DVR status: $response")

                // Any other response, including the made-up 256 or 257 ones, is passed on to the
                // session id extraction.
                persistVideoSessionId(response, dvr, context)
            }, { throwable ->
                Timber.tag("WEB_RTC DIRECT").e(throwable, "Failed to get VSIDs")
            }))
    }

    fun persistVideoSessionId(
        response: Response<ResponseBody>,
        dvr: DVR,
        context: Context
    ) {
        // OkHttp's header lookup returns only the last Set-Cookie value, so only that cookie is
        // searched for the session id.
        val cookieHeader = response.headers()["Set-Cookie"]
        val vsid = TextTools.extractJSessionId(cookieHeader)
        Timber.tag("WEB_RTC DIRECT").i("Authenticated dvr ${dvr.id}, video session id: $vsid")
        // Stored per recorder id, so a later successful authentication of the same recorder
        // overwrites the earlier id.
        UserPreferencesHelper.persistVideoSessionID(vsid, dvr.id, context)
    }

    /**
     * Fetches the page info without a SAML token. A success passes through unchanged, and errors
     * are mapped to the 256 or 257 marker responses, just as in authenticateDevice.
     */
    private fun getInfo(
        samlToken: String,
        dvr: DVR,
        context: Context
    ): Observable<Response<ResponseBody>> {
        return deviceAuthenticationProvider
            .callGetPageInfo()
            .onErrorReturn { err ->
                if (err is CertificateException || err is SSLHandshakeException || err is CertPathValidatorException) {
                    Timber.tag("WEB_RTC DIRECT").i("Handling handshake exception. Going DIRECT for dvr ${dvr.id}")
                    val x509Cert =
                        (((err.cause as CertificateException).cause as CertPathValidatorException).certPath.certificates[0]) as X509Certificate
                    val dvrHostPort = "${dvr.address}:${dvr.port}"
                    WebserviceBuilder.certMap[dvrHostPort] = x509Cert
                    WebserviceBuilder.webServiceTrustManager(dvrHostPort)
                    CommandUtils().markDVRAsWebRTCCapable(dvr, context, false)
                    // Retrofit's Response.success only accepts codes 200 to 299, so the markers
                    // 256 and 257 stay in that range and are told apart from a real 200 by
                    // tryDirectGetCert and tryDirectAuth.
                    return@onErrorReturn Response.success(256, CMPResponseBody(dvr, samlToken))
                } else {
                    Timber.tag("WEB_RTC DIRECT")
                        .w("onErrorReturn (recorder ${dvr.id}: ${err.message}), going WEBRTC for dvr ${dvr.id}")
                    CommandUtils().markDVRAsWebRTCCapable(dvr, context)
                    return@onErrorReturn Response.success(257, CMPResponseBody(dvr, samlToken))
                }
            }
    }

    /**
     * Returns a one-response stream. Either it is a real direct authentication or a made-up 257
     * response, for recorders already flagged WebRTC-capable. That case makes no network call.
     */
    private fun authenticateDevice(
        samlToken: String,
        dvr: DVR,
        context: Context,
    ): Observable<Response<ResponseBody>> {

        Timber.tag("WEB_RTC DIRECT").d("Received SAML token.")

        // The WebRTC flag stored by CommandUtils picks the branch, so an earlier fallback makes
        // every later call skip direct authentication.
        return if (!CommandUtils().isDVRWebRTCCapable(dvr, context)) {
            Timber.tag("DIRECT").i("Authenticating DIRECT.")
            deviceAuthenticationProvider
                .callAuthenticateDevice(samlToken, mapOf("DVR" to true, "SKIP_FETCHING" to true), dvr)
                .doOnNext { response ->
                    Timber.i("Auth successful for DVR id ${dvr.id}")
                    // Only a real 200 reaches this point and stores the session id. The 256 and
                    // 257 markers come from onErrorReturn, which sits downstream of doOnNext.
                    if (response.code() == 200) {
                        CommandUtils().markDVRAsWebRTCCapable(dvr, context, false)
                        persistVideoSessionId(response, dvr, context)
                    }
                }.onErrorReturn { err ->
                    if (err is CertificateException || err is SSLHandshakeException || err is CertPathValidatorException) {
                        Timber.tag("WEB_RTC DIRECT").i("Handling handshake exception. Going DIRECT for dvr ${dvr.id}")
                        val x509Cert =
                            (((err.cause as CertificateException).cause as CertPathValidatorException).certPath.certificates[0]) as X509Certificate
                        val dvrHostPort = "${dvr.address}:${dvr.port}"
                        WebserviceBuilder.certMap[dvrHostPort] = x509Cert
                        WebserviceBuilder.webServiceTrustManager(dvrHostPort)
                        CommandUtils().markDVRAsWebRTCCapable(dvr, context, false)
                        return@onErrorReturn Response.success(256, CMPResponseBody(dvr, samlToken))
                    } else {
                        Timber.tag("WEB_RTC DIRECT")
                            .w("onErrorReturn (recorder ${dvr.id}: ${err.message}), going WEBRTC for dvr ${dvr.id}")
                        CommandUtils().markDVRAsWebRTCCapable(dvr, context)
                        return@onErrorReturn Response.success(257, CMPResponseBody(dvr, samlToken))
                    }
                }
        } else {
            Timber.tag("WEB_RTC").i("Authenticating WEB_RTC.")
            // The body is the recorder serialized to JSON, with no media type.
            Observable.fromCallable<Response<ResponseBody>> {
                Response.success(
                    257,
                    TextTools.gson.toJson(dvr).toResponseBody(null)
                )
            }
        }
    }

    /**
     * Selects the current server, then opens the shared WebRTCConnectionHelper's socket on an IO
     * thread. The loader is hidden on both success and failure.
     */
    fun connectWebRTC(
        showLoader: () -> Unit,
        hideLoader: () -> Unit
    ) {
        showLoader.invoke()
        context?.let { nonNullContext ->
            webRTCDisposable.add(
                serverProvider
                    .getSelectedServer(SLDatabase.getDatabase(nonNullContext))
                    .flatMap { server ->
                        WebRTCConnectionHelper.webRTCConnectionHelper
                            .connect(nonNullContext)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ webSocket ->
                        Timber.d("Established WebSocket for WebRTC Classic using OkHttp3! Getting live stream.")
                        hideLoader.invoke()
                    }, { throwable ->
                        Timber.w(throwable, "Failed to create WebSocket")
                        hideLoader.invoke()
                    })
            )
        }
    }

    /**
     * Returns true when the adapter can be set up without new authentication. Otherwise it
     * replaces the shared WebRTCConnectionHelper with a new instance and returns false.
     */
    private fun checkSetupDetails(
        intent: Intent?,
        dVRs: Array<DVR>
    ): Boolean {
        // A null intent counts as not coming from the grid.
        val fromGrid = if (intent == null) false else isFromGrid(intent)
        Timber.tag("WEB_RTC").d("Global DVRs are: ${dVRs.contentToString()}")

        val allDataChannelsOpen = allDataChannelsOpen(dVRs)

        return if (allDataChannelsOpen || fromGrid) {
            Timber.tag("WEB_RTC").d("Just setting up the adapter.\nAll data channels already opened? $allDataChannelsOpen.\nComing from grid? $fromGrid.")
            true
        } else {
            // Replaces the process-wide helper, so data channels in the old helper's map are no
            // longer visible to allDataChannelsOpen.
            WebRTCConnectionHelper.webRTCConnectionHelper =
                WebRTCConnectionHelper(1, context)

            false
        }
    }

    /**
     * Entry point. On error only hideLoader runs. On completion getRecorderSessionIds decides
     * between setup and triggerWebRTCConnection, so callers must pass both callbacks.
     */
    fun checkConnectionType(
        intent: Intent?,
        showLoader: () -> Unit,
        hideLoader: () -> Unit,
        setup: (() -> Unit)? = null,
        triggerWebRTCConnection: () -> Unit
    ) {

        val dvrs = UserPreferencesHelper.retrieveGlobalDVRs(context)

        webRTCDisposable.add(
            Observable.fromCallable { checkSetupDetails(intent, dvrs) }
                .doOnSubscribe { showLoader.invoke() }
                .flatMap { justSetup ->

                    val isThisNotWebRTCDevice =
                        context != null && !serverProvider.getSelectedServerSimple(
                            SLDatabase.getDatabase(
                                context!!
                            )
                        ).connectionType.contains("Device")

                    // SAML tokens are fetched only when setup cannot be skipped and the selected
                    // server's connection type does not contain "Device". Otherwise a single empty
                    // string is emitted, so the chain still completes.
                    if (!justSetup && isThisNotWebRTCDevice) {
                        getSamlTokens(dvrs)
                    } else {
                        Observable.fromCallable {
                            ""
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ status ->
                    Timber.tag("WEB_RTC").d("SAMLs for DVRs status: $status")
                }, { throwable ->
                    hideLoader.invoke()
                    Timber.e(throwable, "Failed to get token")
                }, {
                    // Runs only after every SAML emission has finished, so the stored tokens read
                    // by prepareSAMLs are the fresh ones.
                    getRecorderSessionIds(
                        dvrs, triggerWebRTCConnection, setup, hideLoader
                    )
                })
        )
    }

    private fun getSamlTokens(dvrs: Array<DVR>): Observable<String> {
        Timber.d("getSAMLs")

        // flatMap requests the tokens for all recorders at once, so completion messages can arrive
        // in any order. One failing request fails the whole stream.
        return Observable.fromIterable(dvrs.toMutableList())
            .flatMap { dvr ->
                deviceAuthenticationProvider.callOrRetrieveSecurityToken(dvr.id)
                    .map { securityTokenResponse ->
                        UserPreferencesHelper.persistSamlToken(
                            securityTokenResponse,
                            dvr.id,
                            context
                        )
                        "SAMLs Chain completed for DVR id: ${dvr.id} - CesClassic"
                    }
            }
    }

    /**
     * Pairs each recorder with its stored SAML token, in the same order as the input array.
     */
    private fun prepareSAMLs(dVRs: Array<DVR>): Array<Pair<String, DVR>> {
        val samls = mutableListOf<Pair<String, DVR>>()

        dVRs.forEach { dvr ->
            val storedSamlToken = UserPreferencesHelper.retrieveSamlToken(dvr.id, context)
            samls.add(Pair(storedSamlToken, dvr))
        }

        return samls.toTypedArray()
    }

    /**
     * Used for direct servers. Only a 257 marker invokes onAnyWebRTC, and every response code
     * yields the same completion string for the recorder.
     */
    private fun tryDirectGetCert(
        pair: Pair<String, DVR>,
        context: Context,
        onAnyWebRTC: () -> Unit
    ) = getInfo(
        pair.first, pair.second, context
    ).map { response ->
        when (response.code()) {
            256 -> {
                Timber.tag("WEB_RTC DIRECT")
                    .d("Direct auth successful for ${pair.first} of ${pair.second}")
            }
            257 -> {
                onAnyWebRTC.invoke()
            }
            200 -> {
                Timber.tag("WEB_RTC DIRECT")
                    .d("Direct auth successful for ${pair.first} of ${pair.second}")
            }
            else -> {
                Timber.tag("WEB_RTC DIRECT")
                    .d("Direct auth successful for ${pair.first} of ${pair.second}")
            }
        }
        "VSIDs Chain completed for DVR id: ${pair.second.id}"
    }

    /**
     * Used for non-direct servers. A 256 marker starts reAuth in the background, and a 257 marker
     * invokes onAnyWebRTC.
     */
    private fun tryDirectAuth(pair: Pair<String, DVR>, context: Context, onAnyWebRTC: () -> Unit) =
        authenticateDevice(pair.first, pair.second, context).map { response ->
            when (response.code()) {
                256 -> {
                    reAuth(pair.second, pair.first, context)
                }
                257 -> {
                    onAnyWebRTC.invoke()
                }
                200 -> {
                    Timber.tag("WEB_RTC DIRECT")
                        .d("Direct auth successful for ${pair.first} of ${pair.second}")
                }
                else -> {
                    Timber.tag("WEB_RTC DIRECT")
                        .d("Direct auth successful for ${pair.first} of ${pair.second}")
                }
            }
            "VSIDs Chain completed for DVR id: ${pair.second.id}"
        }

    /**
     * Authenticates every recorder concurrently. When all have finished, it hides the loader and
     * runs either setup or triggerWebRTCConnection, depending on anyWebRTC.
     */
    private fun getRecorderSessionIds(
        dvrs: Array<DVR>,
        triggerWebRTCConnection: () -> Unit,
        setup: (() -> Unit)?,
        hideLoader: () -> Unit
    ) {
        val samls = prepareSAMLs(dvrs)
        // Shared by the per-recorder callbacks; it is read only in onComplete, after every
        // recorder has emitted.
        var anyWebRTC = false

        context?.let { nonNullContext ->
            compositeDisposable.add(
                Observable.fromIterable(samls.toMutableList())
                    .flatMap { pair ->
                        val server =
                            serverProvider.getSelectedServerSimple(SLDatabase.getDatabase(nonNullContext))
                        // The server is read again for each recorder, but the result decides the
                        // whole mode. On a direct server the flag stays false, so completion
                        // always runs setup.
                        if (server.isDirect()) {
                            anyWebRTC = false
                            tryDirectGetCert(pair, nonNullContext) { anyWebRTC = false }
                        } else {
                            tryDirectAuth(pair, nonNullContext) { anyWebRTC = true }
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ status ->
                        Timber.tag("WEB_RTC DIRECT").d("VSIDs for DVRs status: $status")
                    }, { throwable ->
                        hideLoader.invoke()
                        Timber.tag("WEB_RTC DIRECT").e(throwable, "Failed to get token")
                    }, {
                        hideLoader.invoke()
                        // A single recorder that fell back to WebRTC is enough to trigger the
                        // WebRTC connection for all of them.
                        if (!anyWebRTC) {
                            setup?.invoke()
                        } else {
                            triggerWebRTCConnection.invoke()
                        }
                    })
            )
        }
    }

    /**
     * True only if the helper's data channel map is non-empty, has exactly one entry per WebRTC
     * recorder, and every entry belongs to such a recorder with an OPEN channel. Example: two
     * WebRTC recorders with two open channels give true, and one channel still connecting gives
     * false.
     */
    fun allDataChannelsOpen(DVRs: Array<DVR>): Boolean {

        val recorders = DVRs.toList()
            .filter { it.isWebRTC }

        val dataChannels = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap.size

        val allDataChannelsWebRTC = recorders.size == WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap.size

        Timber.i("All data channels webrtc? $allDataChannelsWebRTC (recorders: ${recorders.size} / data channels: $dataChannels)")

        // The non-empty check makes zero WebRTC recorders with an empty map return false, even
        // though 0 equals 0.
        return if (WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap.isNotEmpty() && allDataChannelsWebRTC) {
            val allDataChannelsOpen = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap.toList()
                .all { (recorderId, dataChannel) -> recorders.any { it.id == recorderId && dataChannel?.state() == DataChannel.State.OPEN } }
            Timber.tag("WEB_RTC").d("All WebRTC data channels already opened? $allDataChannelsOpen")
            allDataChannelsOpen
        } else {
            false
        }
    }

    /**
     * A missing FROM_GRID extra defaults to false.
     */
    private fun isFromGrid(intent: Intent) = intent.getBooleanExtra("FROM_GRID", false).also {
        Timber.tag("WEB_RTC").d("Is from grid? $it")
    }

    fun addToConnectionStateDisposable(disposable: Disposable) {
        connectionStateDisposable.add(disposable)
    }

    fun clearConnectionStateDisposable() {
        connectionStateDisposable.clear()
    }

    /**
     * Releases the base subscriptions and the WebRTC ones. The connection state container is left
     * alone.
     */
    override fun clear() {
        super.clear()
        webRTCDisposable.clear()
    }
}
