/*
 * Exposes a WebRtcConfiguration property whose type is never null.
 */
package com.pelriza.searchlight.data.api.ces

interface WebRtcConfigurationProvider {
    val webRtcConfiguration: WebRtcConfiguration
}
