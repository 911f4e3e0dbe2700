/*
 * Logs any failure to subscribe to authentication events as a warning, along with its cause.
 */
package com.pelriza.searchlight.connection.webrtc

import timber.log.Timber

internal object AuthSubscribeErrorLogger : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.w(e, "Failed to subscribe to webRTC AUTH event inside the helper!")
    }
}
