/*
 * Models WebRTC settings: an enabled flag plus optional ICE entries, each pairing a URL with
 * optional credentials.
 */
package com.pelriza.searchlight.data.api.ces.dto

data class WebRTCConfig(
    var enabled: Boolean,
    var iceConfig: List<WebRTCUrl>?
){
    data class WebRTCUrl(
        val url: String?,
        val credential: Credential?
    ){
        data class Credential(
            val user: String? = null,
            val pass: String? = null
        )
    }
}
