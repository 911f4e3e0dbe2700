/*
 * Predicate for a single video view's event stream that returns true only when the event's
 * recorderId equals the camera's DVR id, or the global DVR id when the camera has none. Non-frame
 * events are logged either way, at debug level with the WEB_RTC tag when passed and as a warning
 * when blocked, while ON_FRAME events are filtered without any log line.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper

import timber.log.Timber

// Lets through only events whose recorder matches the camera's DVR (or the global DVR).
internal class VideoGridEventFilter(private val camera: CameraDevice, private val view: SingleVideoView) : (VideoGridEvent) -> Boolean {

    override fun invoke(event: VideoGridEvent): Boolean {
        // The id is worked out again on each call and is not cached when the filter is built.
        val cameraRecorderId: (String) = camera.dvr?.id ?: UserPreferencesHelper.retrieveGlobalDVR(view.context).id
        val validEvent: Boolean = event.recorderId == cameraRecorderId

        if (validEvent && event.eventType != VideoGridEventType.ON_FRAME)
            Timber.tag("WEB_RTC").d("Single Video View (${camera.cameraLabel}) - Passing event ${event.eventType} (rec: $cameraRecorderId == ${event.recorderId}, chId: ${camera.channelId} wChId: ${camera.webRTCChannelId})")
        else if (event.eventType != VideoGridEventType.ON_FRAME)
            Timber.w("Single Video View (${camera.cameraLabel})- Blocking event ${event.eventType} (rec: $cameraRecorderId == ${event.recorderId}, chId: ${camera.channelId} wChId: ${camera.webRTCChannelId})")

        return validEvent
    }
}
