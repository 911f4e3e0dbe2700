/*
 * Maps a server to an observable of the WebSocket used for WebRTC signalling. When the address,
 * the port and the stored session id are all present, it builds the URL, binds the socket through
 * the helper and stores it there. Otherwise it returns the fallback callable, which yields null.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import okhttp3.WebSocket
import timber.log.Timber

internal class ServerWebSocketMapper(
    private val localContext: Context,
    private val helper: WebRTCConnectionHelper
) : (Server) -> ObservableSource<out WebSocket?> {

    override fun invoke(server: Server): ObservableSource<out WebSocket?> {
        val sessionId = UserPreferencesHelper.retrieveSessionID(localContext)
        Timber.tag("WEB_RTC")
            .d("Server address: ${server.ipAddress}, sessionId: $sessionId")

        val ipAddress = server.ipAddress
        val port = server.port
        // All three values must be non-null, and this check smart-casts sessionId for the two
        // helper calls.
        if (ipAddress != null && port != null && sessionId != null) {
            val url = helper.getCesSocketURL(server, sessionId)
            Timber.tag("WEB_RTC").d("Connecting to: $url")
            helper.webSocket = helper.bindCESWebSocket(url, server, sessionId)
            // The lambda reads helper.webSocket when the observable is subscribed, not now. So a
            // socket replaced on the helper in between is the one emitted.
            return Observable.fromCallable { helper.webSocket }
        }

        // Server address, port or session is missing: no socket to hand out
        @Suppress("UNCHECKED_CAST")
        return Observable.fromCallable(ConnectFallbackCallable) as ObservableSource<out WebSocket?>
    }
}
