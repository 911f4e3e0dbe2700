package com.pelriza.searchlight.relays.events

import com.pelriza.searchlight.model.video.CameraDevice

/**
 * Raw HTTP requests to send to a recorder over the data channel, for the camera on the given
 * WebRTC channel id.
 */
class WebRTCEvent(
    val eventType: WebRTCEventType,
    val request: Array<String>,
    val webRTCChannelId: Int,
    val cameraDevice: CameraDevice? = null,
    val recorderId: String = ""
)
