/*
 * Callbacks a WebRTC screen implements; onRecorderSessionLogout has an empty default, so
 * overriding it is optional.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.DVR

interface WebRTCActivityContract {

    fun onDataChannelOpened(dvr: DVR)

    fun onRecorderSessionLogout(recorderId:String) {

    }

    fun onRecorderNotAvailable()

    fun triggerWebRTCConnection()
}
