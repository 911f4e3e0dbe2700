/*
 * Logs a failure to subscribe to WebRTC events inside the helper as a warning with its cause.
 */
package com.pelriza.searchlight.connection.webrtc

import timber.log.Timber

internal object WebRtcEventsErrorLogger : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.w(e, "Failed to subscribe to webRTC events inside the helper!")
    }
}
