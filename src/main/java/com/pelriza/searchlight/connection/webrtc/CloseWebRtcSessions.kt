/*
 * Tears down the WebRTC sessions the shared helper holds for the given DVRs, then closes the
 * signalling WebSocket. Stored recorder sessions and tokens are wiped first, but only when the
 * call does not come from the grid.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.DVR
import timber.log.Timber

internal class CloseWebRtcSessions(
    private val fromGrid: Boolean,
    private val helper: WebRTCConnectionHelper,
    private val globalDVRs: Array<DVR>
) : (Unit) -> Boolean {

    override fun invoke(it: Unit): Boolean {
        if (!fromGrid) {
            helper.wipeRecorderSessions(globalDVRs, helper.context)
            helper.wipeSamlTokens(globalDVRs, helper.context)
        }

        Timber.tag("WEB_RTC")
            .w("About to start closing Data Channel, Peer Connection and WebSocket.")
        helper.cameraDevicesMap.clear()

        for (dvr in globalDVRs) {
            val dvrId = dvr.id

            // Channels and connections are closed while the maps still hold them, because removing
            // the entries first would lose the references.
            helper.dataChannelMap[dvrId]?.close()
            helper.dataChannelMap[dvrId]?.unregisterObserver()
            helper.peerConnectionMap[dvrId]?.close()

            helper.webRTCResponseHandlerMap.remove(dvrId)
            helper.peerConnectionSDPObserverMap.remove(dvrId)
            helper.peerConnectionMap.remove(dvrId)
            helper.dataChannelMap.remove(dvrId)
            helper.dataChannelObserverMap.remove(dvrId)
        }

        // Code 1000 is the normal-closure status. With no socket the result is null, which the
        // final comparison turns into false.
        val closed = helper.webSocket?.close(1000, null)
        Timber.tag("WEB_RTC").d("WebSocket closed? $closed")
        helper.webSocket = null

        return closed == true
    }
}
