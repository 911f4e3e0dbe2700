/*
 * Defines the wire message for a stream protocol over a data channel: a 12-byte big-endian header
 * of four 16-bit fields and a 32-bit ack count, then an optional payload. The parse extension
 * reads a buffer into a message, and toByteBuffer writes one back in the same layout. A message
 * with no payload counts as an acknowledgement.
 */
package com.pelriza.searchlight.data.recorder.webrtc.datachannel

import com.pelriza.searchlight.util.log.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Because data is declared outside the primary constructor, it takes no part in the generated
 * equals, hashCode, copy or toString.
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
     * Can only be set through the secondary constructor.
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

private const val DEFAULT_WINDOW_SIZE = 50
private const val HEADER_MAGIC = 0xbeef
private const val HEADER_SIZE = 12

/**
 * Returns null for a null buffer, or when fewer than 12 bytes remain, since the underflow is
 * caught and logged.
 */
fun ByteBuffer?.parseWebRtcDataChannelMessage(): WebRtcDataChannelMessage? {
    val buffer = this ?: return null
    try {
        buffer.order(ByteOrder.BIG_ENDIAN)
        // Masking reads each short as unsigned, so 0xbeef parses as 48879 rather than a negative
        // number.
        val magic = buffer.short.toInt() and 0xFFFF
        val flags = buffer.short.toInt() and 0xFFFF
        val streamId = buffer.short.toInt() and 0xFFFF
        val windowSize = buffer.short.toInt() and 0xFFFF
        val ackBytes = buffer.int
        val remaining = buffer.remaining()
        // An empty payload becomes null, which makes the message an acknowledgement.
        val data = if (remaining > 0) {
            ByteArray(remaining).also { buffer.get(it) }
        } else {
            null
        }
        return WebRtcDataChannelMessage(
            magic = magic,
            flags = flags,
            streamId = streamId,
            windowSize = windowSize,
            ackBytes = ackBytes,
            data = data
        )
    } catch (t: Throwable) {
        Log.w("parseWebRtcDataChannelMessage", t)
        return null
    }
}

fun createAckWebRtcDataChannelMessage(flags: Int, streamId: Int, ackBytes: Int): WebRtcDataChannelMessage {
    // Magic and window size keep the message defaults
    return WebRtcDataChannelMessage(
        flags = flags,
        streamId = streamId,
        ackBytes = ackBytes,
        data = null
    )
}

val WebRtcDataChannelMessage.isCloseStream: Boolean
    get() = flags and 4 != 0

val WebRtcDataChannelMessage.isFinishStream: Boolean
    get() = flags and 2 != 0

val WebRtcDataChannelMessage.isAck: Boolean
    get() = data == null

/**
 * Each 16-bit field keeps only its low bits through toShort. Resetting to the mark at position 0
 * leaves the buffer ready to read from the start.
 */
fun WebRtcDataChannelMessage.toByteBuffer(): ByteBuffer {
    val dataSize = data?.size ?: 0
    val buffer = ByteBuffer.allocate(HEADER_SIZE + dataSize)
    buffer.mark()
    buffer.order(ByteOrder.BIG_ENDIAN)
    buffer.putShort(magic.toShort())
    buffer.putShort(flags.toShort())
    buffer.putShort(streamId.toShort())
    buffer.putShort(windowSize.toShort())
    buffer.putInt(ackBytes)
    data?.let {
        buffer.put(it)
    }
    buffer.reset()

    return buffer
}
