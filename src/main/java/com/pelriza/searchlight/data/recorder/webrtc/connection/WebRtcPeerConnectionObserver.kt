/*
 * Adapts the WebRTC peer connection observer to two callbacks. Each non-null locally gathered ICE
 * candidate goes to onIceCandidateReceived, and each non-null connection state goes to
 * onPeerConnectionState. Renegotiation and added-track events are only logged, tagged with the
 * guid and recorder. All other events are ignored.
 */
package com.pelriza.searchlight.data.recorder.webrtc.connection

import com.pelriza.searchlight.domain.model.RecorderAddress
import com.pelriza.searchlight.util.log.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

class WebRtcPeerConnectionObserver(
    private val recorder: RecorderAddress,
    private val guid: String,
    private val onIceCandidateReceived: (IceCandidate) -> Unit,
    private val onPeerConnectionState: (PeerConnection.PeerConnectionState) -> Unit,
    private val debug: Boolean
) : PeerConnection.Observer {

    private val logTag: String = "WebRTC-PeerConnection"

    /**
     * A null candidate is dropped, so the callback only ever receives a non-null IceCandidate.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        iceCandidate?.let(onIceCandidateReceived)
    }

    /**
     * As with candidates, a null state is dropped instead of forwarded.
     */
    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        state?.let(onPeerConnectionState)
    }

    override fun onRenegotiationNeeded() {
        Log.d(logTag, "Observer.onRenegotiationNeeded[${guid}]: for $recorder")
    }

    override fun onAddTrack(rtpReceiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        Log.d(logTag, "Observer.onAddTrack[${guid}]: for $recorder")
    }

    /**
     * These events need no handling here; the empty bodies satisfy the interface without side
     * effects.
     */
    override fun onSignalingChange(state: PeerConnection.SignalingState?) { }
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) { }
    override fun onIceConnectionReceivingChange(state: Boolean) { }
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) { }
    override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?) { }
    override fun onAddStream(mediaStream: MediaStream?) { }
    override fun onRemoveStream(mediaStream: MediaStream?) { }
    override fun onDataChannel(channel: DataChannel?) { }
}
