package com.pelriza.searchlight.data.recorder.webrtc.datachannel

/**
 * Header fields of one frame; each Int is written as a 16-bit short except ackBytes, which is a
 * full 32-bit int.
 */
data class WebRtcDataChannelMessage(
    val magic: Int = 0xbeef,
    val flags: Int,
    val streamId: Int,
    val windowSize: Int = 50,
    val ackBytes: Int,
) {
    companion object {
        const val FLAG_DEFAULT = 0x0000
        const val FLAG_STREAM_CREATE_OR_RESET = 0x0001
        const val FLAG_STREAM_FINISH = 0x0002
        const val FLAG_STREAM_CLOSE = 0x0004
        const val FLAG_STREAM_TLS = 0x0008
    }
    /**
     * Kept out of the primary constructor, so equals, hashCode and copy ignore the payload.
     */
    var data: ByteArray? = null
        private set
    constructor(
        magic: Int = 0xbeef,
        flags: Int,
        streamId: Int,
        windowSize: Int = 50,
        ackBytes: Int,
        data: ByteArray?
    ) : this(
        magic = magic,
        flags = flags,
        streamId = streamId,
        windowSize = windowSize,
        ackBytes = ackBytes
    ) {
        this.data = data
    }
}
