/*
 * Declares what DataChannelObserver needs from its owner: channel lookup, id parsing from raw
 * bytes, acknowledgement, a traffic gate, and mutable stream state that the observer writes during
 * dispatch. onRecorderSessionLogout has an empty default, so implementers may leave it out.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.qadp.legacy.RawDataPacket

import io.reactivex.subjects.PublishSubject

import org.webrtc.DataChannel

interface DataChannelObserverContract {

    fun onRecorderSessionLogout(recorderId : String) {}
    fun handleNewDataChannelState(state: DataChannel.State?, recorderId : String)
    fun streamClosed(channelId : Int)
    fun sendACK(bytes : ByteArray, responseBytes : Int, recorderId : String)
    fun trafficAllowed() : Boolean
    fun isCloseStreamResponse(bytes : ByteArray) : Boolean
    fun getClientId(bytes : ByteArray) : Int
    fun getChannelId(bytes : ByteArray) : Int
    fun dataChannel(recorderId : String) : DataChannel?
    fun frameRelay() : PublishSubject<RawDataPacket>?
    fun getCurrentCameraDevice(webRTCChannelId : Int) : CameraDevice?
    fun setIsStreamReady(value : Boolean)
    fun setIsArchive(value : Boolean)
    /**
     * Passed through to the channel-details and record-coverage handlers.
     */
    val currentPlaybackRate : Int
    val connectionHelperCallback : WebRTCConnectionHelperContract?
    var firstFrameReceived : Boolean
}
