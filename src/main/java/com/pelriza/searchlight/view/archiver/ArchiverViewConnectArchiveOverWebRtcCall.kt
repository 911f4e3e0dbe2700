/*
 * Forwards a received stream id to the view's WebRTC archive connection method.
 */
package com.pelriza.searchlight.view.archiver

internal class ArchiverViewConnectArchiveOverWebRtcCall(private val receiver: ArchiverView) : (String) -> Unit {
    override fun invoke(streamId: String) {
        receiver.connectArchiveOverWebRTC(streamId)
    }
}
