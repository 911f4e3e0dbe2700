/*
 * Pairs one ICE server URL with an optional credential; either may be null.
 */
package com.pelriza.searchlight.model.webrtc

class WebRTCUrl(
    var url: String?,
    var credential: Credential?
){
    override fun toString(): String {
        return String.format("Url: $url, $credential")
    }
}
