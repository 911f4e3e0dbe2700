/*
 * Logs, at error level under WEB_RTC, only the message of a signalling observation failure, not
 * its stack trace.
 */
package com.pelriza.searchlight.connection.webrtc

import timber.log.Timber

internal object SignallingErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Timber.tag("WEB_RTC")
            .e("Failed to observe signalling event emission. ${e.message}")
    }
}
