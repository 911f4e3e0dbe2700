/*
 * Logs a subscription failure as a warning with its cause, naming the type of the event this
 * logger was built with.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.relays.events.WebRTCEvent
import timber.log.Timber

internal class WebRtcSubscribeErrorLogger(private val event: WebRTCEvent) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.w(e, "Failed to subscribe -  ${event.eventType}")
    }
}
