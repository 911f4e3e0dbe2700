/*
 * Implementers must supply the channel id and data-channel-open callback; the PTZ show/hide hooks
 * default to doing nothing.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.CameraDevice

interface WebRTCConnectionHelperContract {
    fun showPTZControls() {}

    fun hidePTZControls() {}

    val webRTCChannelId: Int
    fun onDataChannelOpened(camera: CameraDevice)
}
