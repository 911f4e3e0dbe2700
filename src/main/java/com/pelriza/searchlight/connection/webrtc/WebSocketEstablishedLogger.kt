/*
 * Logs a fixed debug message when a signalling socket is emitted, ignoring the socket itself even
 * if null.
 */
package com.pelriza.searchlight.connection.webrtc

import okhttp3.WebSocket
import timber.log.Timber

internal object WebSocketEstablishedLogger : (WebSocket?) -> Unit {
    override fun invoke(socket: WebSocket?) {
        Timber.d("Established WebSocket for WebRTC Classic using OkHttp3! Getting live stream.")
    }
}
