/*
 * Observes SDP creation and application for one recorder's peer connection. Only a created offer
 * is acted on: it becomes the local description and is passed to the signalling helper. That call
 * carries the helper's configuration, its socket and the recorder's guid. Other description types
 * and every set or create failure are only logged.
 */
package com.pelriza.searchlight.connection.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

class PeerConnectionSdpObserver(
    private val recorderId: String,
    private val helper: WebRTCConnectionHelper
) : SdpObserver {

    override fun onSetFailure(failure: String?) {
        Timber.d("onSetFailure $recorderId:$failure")
    }

    override fun onSetSuccess() {
        Timber.d("onSetSuccess $recorderId")
    }

    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
        Timber.d("onCreateSuccess $recorderId:${sessionDescription?.type}")
        val type = sessionDescription?.type
        if (type == SessionDescription.Type.OFFER) {
            // This same observer receives the result of the set call. If the recorder has no peer
            // connection in the map, the local description is skipped but the offer is still
            // forwarded.
            helper.peerConnectionMap[recorderId]?.setLocalDescription(this, sessionDescription)
            Timber.d("Set local description for dvr id: $recorderId")

            // A null description fails the OFFER check above, so requireNotNull below cannot
            // throw.
            helper.signallingMessagesHelper.onOfferReceived(
                recorderId,
                requireNotNull(sessionDescription).description,
                helper.webRTCConfiguration,
                helper.webSocket,
                helper.guidMap[recorderId] ?: ""
            )
        } else {
            Timber.d(
                "Other - unhandled type of description: $recorderId:${sessionDescription?.type}"
            )
        }
    }

    override fun onCreateFailure(createFailure: String?) {
        Timber.d("onCreateFailure: $recorderId:$createFailure")
    }
}
