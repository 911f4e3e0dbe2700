/*
 * Logs a failure to handle ICE connection state as a WEB_RTC warning, along with its cause.
 */
package com.pelriza.searchlight.connection.webrtc

import timber.log.Timber

internal object IceConnectionErrorLogger : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.tag("WEB_RTC")
            .w(e, "Failed to handle ICE Connection state.")
    }
}
