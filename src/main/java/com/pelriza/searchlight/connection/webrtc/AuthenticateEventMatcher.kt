/*
 * Tests each incoming WebRTC event: it must be a device-authentication event, and its camera's DVR
 * id must equal the recorder id this matcher was built with. Every event seen is logged at debug
 * level along the way.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import timber.log.Timber

internal class AuthenticateEventMatcher(private val recorderId: String) : (WebRTCEvent) -> Boolean {

    override fun invoke(event: WebRTCEvent): Boolean {
        Timber.tag("WEB_RTC")
            .d("Event of recorder $recorderId\nDVR: ${event.cameraDevice?.dvr}, recorderId: ${event.recorderId}")
        // A missing camera device or DVR gives a null id, which never equals the non-null recorder
        // id, so such events are rejected.
        val eventRecorderId = event.cameraDevice?.dvr?.id
        val isRecorderId = eventRecorderId == recorderId
        if (isRecorderId) {
            Timber.tag("WEB_RTC")
                .d(String.format("Passing event ${event.eventType} recorderId: $recorderId, eventRecorderId: $eventRecorderId"))
        }
        // Both conditions must hold, so a matching recorder with any other event type still
        // returns false.
        return event.eventType == WebRTCEventType.AUTHENTICATE_DEVICE && isRecorderId
    }
}
