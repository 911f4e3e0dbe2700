/*
 * Keeps only DVRs that use WebRTC but are marked unreachable.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.DVR

internal object StaleWebRtcDvrFilter : (DVR) -> Boolean {
    override fun invoke(dvr: DVR): Boolean = dvr.isWebRTC && !dvr.isReachable
}
