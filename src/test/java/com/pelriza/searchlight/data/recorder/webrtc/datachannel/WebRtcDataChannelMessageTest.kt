/*
 * Checks WebRtcDataChannelMessage encoding and parsing. toByteBuffer writes the header and then
 * the payload, and parseWebRtcDataChannelMessage reads them back with unsigned fields.
 * createAckWebRtcDataChannelMessage builds an acknowledgement that carries no payload. A buffer
 * too short for a header, or a null buffer, parses to null.
 */
package com.pelriza.searchlight.data.recorder.webrtc.datachannel

import android.app.Application
import com.pelriza.searchlight.data.recorder.webrtc.datachannel.WebRtcDataChannelMessage.Companion.FLAG_STREAM_CLOSE
import com.pelriza.searchlight.data.recorder.webrtc.datachannel.WebRtcDataChannelMessage.Companion.FLAG_STREAM_CREATE_OR_RESET
import com.pelriza.searchlight.data.recorder.webrtc.datachannel.WebRtcDataChannelMessage.Companion.FLAG_STREAM_FINISH
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 12-byte big-endian mux header every data-channel message carries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebRtcDataChannelMessageTest {

    /**
     * Turns Int literals into bytes, so values above 127, such as 0xEF, become negative Byte
     * values with the same bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun requestFrameIsHeaderThenPayload() {
        val message = WebRtcDataChannelMessage(
            flags = FLAG_STREAM_CREATE_OR_RESET or FLAG_STREAM_FINISH,
            streamId = 3,
            ackBytes = 0,
            data = "GET".toByteArray()
        )
        val buffer = message.toByteBuffer()
        // Copies out exactly the bytes between position and limit, so toByteBuffer must hand the
        // buffer back ready to read.
        val written = ByteArray(buffer.remaining()).also { buffer.get(it) }

        // Together with the reply case, this fixes the layout: magic in bytes 0–1, flags in 2–3,
        // stream id in 4–5, window size 50 in 6–7, ack count in 8–11, then the payload.
        assertArrayEquals(bytes(0xBE, 0xEF, 0, 3, 0, 3, 0, 50, 0, 0, 0, 0, 'G'.code, 'E'.code, 'T'.code), written)
    }

    @Test
    fun replyFieldsAreReadUnsignedAndAckHasNoPayload() {
        val reply = ByteBuffer.wrap(bytes(0xBE, 0xEF, 0, 2, 0xFF, 0xFD, 0, 50, 0, 0, 1, 0, 'o'.code, 'k'.code))
            .parseWebRtcDataChannelMessage()!!
        assertEquals(0xBEEF, reply.magic)
        // The bytes 0xFF 0xFD read as 65533, not -3, so stream ids are unsigned.
        assertEquals(0xFFFD, reply.streamId)
        // The bytes 0, 0, 1, 0 make 256, a big-endian 32-bit count.
        assertEquals(256, reply.ackBytes)
        assertTrue(reply.isFinishStream)
        assertFalse(reply.isCloseStream)
        assertFalse(reply.isAck)
        assertArrayEquals("ok".toByteArray(), reply.data)

        // Round-trips through toByteBuffer and parse; the ack carries stream id 5 and count 2, and
        // the window size 50 is filled in for it.
        val ack = createAckWebRtcDataChannelMessage(FLAG_STREAM_CLOSE, 5, 2).toByteBuffer().parseWebRtcDataChannelMessage()!!
        assertTrue(ack.isAck)
        assertTrue(ack.isCloseStream)
        assertEquals(listOf(0xBEEF, 5, 50, 2), listOf(ack.magic, ack.streamId, ack.windowSize, ack.ackBytes))
    }

    @Test
    fun shortOrMissingBufferIsNoMessage() {
        // Eleven bytes is one short of a header, so parsing gives null rather than throwing.
        assertNull(ByteBuffer.wrap(ByteArray(11)).parseWebRtcDataChannelMessage())
        assertNull((null as ByteBuffer?).parseWebRtcDataChannelMessage())
    }
}
