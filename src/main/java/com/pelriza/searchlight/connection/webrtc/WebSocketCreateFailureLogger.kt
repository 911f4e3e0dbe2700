/*
 * A reusable (Throwable) -> Unit handler that logs each throwable as a warning, visible only
 * within this file.
 */
package com.pelriza.searchlight.connection.webrtc

import timber.log.Timber

private object WebSocketCreateFailureLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to create WebSocket")
    }
}
