/*
 * Logs the boolean outcome for the event type it was built with; a null outcome prints as "null".
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.relays.events.WebRTCEvent
import timber.log.Timber

internal class WebRtcStatusLogger(private val event: WebRTCEvent) : (Boolean?) -> Unit {
    override fun invoke(b: Boolean?) {
        Timber.tag("WEB_RTC").d("WebRTC ${event.eventType} status, $b")
    }
}
