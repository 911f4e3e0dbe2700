/*
 * Holds whether WebRTC is enabled and its ICE server list, where each entry is a URL with a user
 * and a password. Empty means disabled, with no servers at all.
 */
package com.pelriza.searchlight.data.api.ces

data class WebRtcConfiguration(
        val enabled: Boolean,
        val iceConfig: List<IceConfig>
) {
    companion object {
        val Empty = WebRtcConfiguration(false, listOf())
    }

    data class IceConfig(
            val url: String,
            val credentials: Credentials
    ) {
        data class Credentials(
                val user: String,
                val pass: String
        )
    }
}
