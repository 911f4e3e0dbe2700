/*
 * Watches one peer connection, named in logs by recorderId and guid. Only two callbacks act. ICE
 * connection changes are persisted to user preferences, and FAILED or DISCONNECTED is reported to
 * contract.onFailed. Each local ICE candidate is forwarded to signallingMessagesHelper together
 * with the current webSocket. Every other callback only logs. The constructor values are var, so
 * the owner can swap the socket or helper on a live observer.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.userprefs.UserPreferencesHelper

import okhttp3.WebSocket

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

import timber.log.Timber

/**
 * Receives callbacks for new PeerConnection state and events.
 *
 * */
class PeerConnectionObserver internal constructor(

        var signallingMessagesHelper: SignallingMessagesHelper,
        var recorderId: String,
        var webSocket: WebSocket?,
        var guid: String,
        var contract : WebRTCPeerConnectionContract) : PeerConnection.Observer {

    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        Timber.d("onSignalingChange %s:%s %s", recorderId, guid, newState)
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        // A null state is not persisted, but it still reaches the check below and is logged at
        // debug level.
        if (newState != null) {
            UserPreferencesHelper.persistLastIceConnectionState(newState, contract.context())
        }

        run {
            // Only these two states count as failure; CLOSED and every other state are just
            // logged.
            if (newState == PeerConnection.IceConnectionState.FAILED || newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                Timber.tag("WEB_RTC").w("[Classic_ICE_CONNECTION_CHANGED] state (rec: $recorderId; guid: $guid) $newState")
                contract.onFailed(recorderId)
            } else {
                Timber.tag("WEB_RTC").d("[Classic_ICE_CONNECTION_CHANGED] state (rec: $recorderId; guid: $guid) $newState")
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Timber.d("onIceConnectionReceivingChange %s:%s %s", recorderId, guid, receiving)
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        Timber.tag("WEB_RTC").d("[Classic_ICE_GATHERING_CHANGED] $recorderId:$guid $newState")
    }

    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        Timber.tag("WEB_RTC").d("onIceCandidate $recorderId:$guid $iceCandidate")
        // Both the candidate and the socket may be null here, and they are passed on as they are.
        signallingMessagesHelper.onIceCandidateReceived(recorderId, iceCandidate, webSocket, guid)
    }

    override fun onDataChannel(dc: DataChannel?) {
        Timber.d("onDataChannel $recorderId:$guid $dc")
    }

    override fun onRenegotiationNeeded() {
        Timber.d("onRenegotiationNeeded %s:%s", recorderId, guid)
    }

    override fun onAddStream(mediaStream: MediaStream?) {
        Timber.d("onAddStream $recorderId:$guid ${mediaStream?.toString()}")
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate?>?) {
        Timber.tag("WEB_RTC").d("[Classic_ICE_CANDIDATE_REMOVED] $recorderId:$guid")
    }

    override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<MediaStream?>?) {
        Timber.tag("WEB_RTC").d("[Classic_ON_ADD_TRACK] $recorderId:$guid")
    }

    override fun onRemoveStream(mediaStream: MediaStream?) {
        Timber.d("onRemoveStream $recorderId:$guid ${mediaStream?.toString()}")
    }

}
