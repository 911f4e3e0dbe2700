/*
 * Zero-argument function object that starts the fragment's WebRTC connection when invoked.
 */
package com.pelriza.searchlight.searchlight.archiver

class SetupSingleVideoTriggerWebRtc(private val fragment: SearchlightFragment): () -> Unit {
    override fun invoke() {
        fragment.triggerWebRTCConnection()
    }
}
