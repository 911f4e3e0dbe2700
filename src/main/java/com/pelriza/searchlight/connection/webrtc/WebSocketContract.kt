package com.pelriza.searchlight.connection.webrtc

import org.json.JSONException
import org.webrtc.PeerConnection

/**
 * Callbacks from the WebSocket layer to the view during WebRTC setup with a recorder.
 */
interface WebSocketContract {
    /**
     * Call this when WebSocket is onOpen and was recorder id received
     *
     * @param recorderId --> this should be passed to all calls to recorder
     */
    fun onWebSocketOpened(recorderId: String, iceServers: List<PeerConnection.IceServer>, skipObserving: Boolean)

    /**
     * Callback to view that detects any error related to WebSocket or Recorder
     */
    fun onWebSocketFailed()

    /**
     * @return returns a list of Ice Servers
     */
    fun prepareListOfIceServers(): List<PeerConnection.IceServer>

    /**
     * Call this in case if recorder is not available to start webRTC connection
     */
    fun onRecorderNotAvailable()

    /**
     * Provides the received JSON-RPC message of the given recorder
     */
    @Throws(JSONException::class)
    fun receiveJsonRPCSMS(sms: String, recorderId: String)
}
