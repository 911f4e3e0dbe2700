/*
 * Holds whether WebRTC is enabled and its optional ICE server list, printed element by element.
 */
package com.pelriza.searchlight.model.webrtc

class WebRTCConfig(var enabled: Boolean, var iceConfig: Array<WebRTCUrl>?) {
    override fun toString(): String {
        return String.format("enabled: $enabled, iceConfig: ${iceConfig?.contentToString()}")
    }
}
