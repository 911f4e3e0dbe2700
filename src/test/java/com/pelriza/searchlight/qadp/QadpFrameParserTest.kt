/*
 * Checks parseQadpFrame and QadpFramesExtractor. parseQadpFrame reads one whole frame from an
 * ArrayByteStream into a Video, Text or Audio media frame, Unknown for other types, or Invalid.
 * QadpFramesExtractor finds frames in a byte stream fed in arbitrary chunks and hands each
 * complete frame's bytes to its callback. The helpers lay the fields out big-endian, as ByteBuffer
 * writes them, so they encode the field order and sizes the parser expects.
 */
package com.pelriza.searchlight.qadp

import android.app.Application
import com.pelriza.searchlight.qadp.legacy.RawDataPacket
import com.pelriza.searchlight.util.bytestream.ArrayByteStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QadpFrameParserTest {

    /**
     * A microsecond timestamp. The first header timestamp becomes the packet's millisecond time,
     * and the second, 40000 later, becomes the frame's timestampMicros.
     */
    private val real = 1_700_000_000_123_456L
    /**
     * A minimal run of bytes framed by the JPEG start markers (FF D8 FF E0) and end marker (FF
     * D9), with 40 filler bytes between them, 46 bytes in all.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) +
        ByteArray(40) { it.toByte() } + byteArrayOf(0xFF.toByte(), 0xD9.toByte())

    /** Common header (magic, type, sequence, dataSize, metaSize, two timestamps, flags), then the body. */
    private fun frame(type: Int, dataSize: Int, metaSize: Int, flags: Int, vararg body: ByteArray): ByteArray {
        // The body parts are joined in order. dataSize and metaSize are passed on their own, so
        // the header can declare sizes that differ from the body appended.
        val rest = body.fold(ByteArray(0)) { all, part -> all + part }
        return ByteBuffer.allocate(40 + rest.size).putInt(0x12345679).putInt(type).putInt(9)
            .putInt(dataSize).putInt(metaSize).putLong(real).putLong(real + 40_000).putInt(flags)
            .put(rest).array()
    }

    /**
     * Pads or cuts the text to a fixed-width field; copyOf fills the padding with zero bytes.
     */
    private fun chars(text: String, size: Int) = text.toByteArray().copyOf(size)

    private fun keyFrame(): ByteArray {
        // 28 bytes: an int 7, width 640, height 480 and the codec name in a 16-byte field.
        val videoHeader = ByteBuffer.allocate(28).putInt(7).putInt(640).putInt(480).put(chars("jpeg", 16)).array()
        // trailing metadata: the 0x80000001 tag, little-endian
        return frame(1, jpeg.size, 4, 1, videoHeader, jpeg, byteArrayOf(1, 0, 0, 0x80.toByte()))
    }

    private fun textFrame(): ByteArray {
        // The five byte lengths come first as ints, then the strings. Opened é is one byte longer
        // than its character count, because é takes two UTF-8 bytes.
        val strings = listOf("cam7", "utf-8", "Door", "> ", "Opened é")
        val sizes = ByteBuffer.allocate(20).apply { strings.forEach { putInt(it.toByteArray().size) } }.array()
        // metaSize 3 covers the bytes 1, 2, 3 between the lengths and the strings, which the
        // parser skips; dataSize is 0.
        return frame(5, 0, 3, 0, sizes, byteArrayOf(1, 2, 3), *strings.map { it.toByteArray() }.toTypedArray())
    }

    private fun audioFrame(): ByteArray {
        // 28 bytes: request id 11, 2 channels, 16 bits per sample, a short 200, sample rate 8000,
        // then the codec name and the encoder id in 8-byte fields.
        val audioHeader = ByteBuffer.allocate(28).putInt(11).put(2).put(16).putShort(200).putInt(8000)
            .put(chars("aac", 8)).put(chars("enc1", 8)).array()
        // 5 bytes of meta come before the 6 data bytes; the test expects csd0 to be the 0x12, 0x10
        // pair inside that meta.
        return frame(2, 6, 5, 0, audioHeader, byteArrayOf(0, 0x12, 0x10, 0, 0), byteArrayOf(1, 2, 3, 4, 5, 6))
    }

    private fun parse(bytes: ByteArray) = ArrayByteStream(bytes).parseQadpFrame()

    @Test
    fun jpegKeyFrameBecomesAPacketWithPayloadSizeAndCodec() {
        // The cast fails the test if the parser returns any other kind of frame.
        val video = parse(keyFrame()) as QadpFrame.Media.Video
        assertEquals(9, video.sequenceNumber)
        assertEquals(real + 40_000, video.timestampMicros)
        with(video.rawDataPacket) {
            assertTrue(isKeyFrame)
            // real / 1000 truncates 1_700_000_000_123_456 to the millisecond value
            // 1_700_000_000_123.
            assertEquals(real / 1000, time)
            assertEquals(640 to 480, width to height)
            assertEquals("jpeg", codecType)
            assertTrue(codecSupported && canBeDisplayed)
            assertArrayEquals(jpeg, data)
            assertArrayEquals(byteArrayOf(1, 0, 0, 0x80.toByte()), metaData)
        }
    }

    @Test
    fun deltaFrameCarriesItsPayloadWithoutVideoHeader() {
        // Flags 0 marks a delta frame, so the body is the JPEG alone and no 28-byte video header
        // is read.
        val delta = parse(frame(1, jpeg.size, 0, 0, jpeg)) as QadpFrame.Media.Video
        with(delta.rawDataPacket) {
            assertEquals(RawDataPacket.TYPE_NORMAL_FRAME, type)
            assertTrue(canBeDisplayed)
            assertArrayEquals(jpeg, data)
        }
    }

    @Test
    fun textAndAudioFramesSkipTheirMetaByMetaSize() {
        val text = parse(textFrame()) as QadpFrame.Media.Text
        assertEquals(listOf(9, "cam7", "Door", "> ", "Opened é"),
            listOf(text.sequenceNumber, text.sourceId, text.title, text.prefix, text.text))
        val audio = parse(audioFrame()) as QadpFrame.Media.Audio
        // speed comes out as 2f from the short 200 in the audio header, and the codec comes from
        // the aac name field.
        assertEquals(listOf(9, 11, 2, 16, 2f, 8000, QadpFrame.Media.Audio.Codec.AAC, "enc1"),
            listOf(audio.sequenceNumber, audio.requestId, audio.channels, audio.bitsPerSample, audio.speed,
                audio.sampleRate, audio.codec, audio.encoderId))
        assertArrayEquals(byteArrayOf(0x12, 0x10), audio.csd0)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), audio.data)
    }

    @Test
    fun controlTypesAreUnknownAndBrokenFramesInvalid() {
        // Types 255, 3 and 4 have well-formed headers but no media, so they give Unknown rather
        // than Invalid.
        listOf(255, 3, 4).forEach { assertEquals(QadpFrame.Unknown, parse(frame(it, 0, 0, 0))) }
        val badMagic = keyFrame().also { it[0] = 0x13 }
        assertEquals(QadpFrame.Invalid, parse(badMagic))
        // Cut to 80 bytes, the frame ends inside its JPEG data (40 + 28 + 46 + 4 = 118 bytes in
        // full), and the parser reports Invalid.
        assertEquals(QadpFrame.Invalid, parse(keyFrame().copyOf(80)))
    }

    @Test
    fun extractorSplitsAStreamIntoFramesAcrossAppends() {
        val frames = mutableListOf<ByteArray>()
        // The false argument is passed as it stands, and the callback collects each frame's bytes
        // in order.
        val extractor = QadpFramesExtractor(false) { frames += it }
        // an HTTP header, then a magic whose header is no frame, before the first frame
        val junk = "HTTP/1.1 200 OK\r\n\r\n".toByteArray() + frame(99, 0, 0, 0)
        val stream = junk + keyFrame() + textFrame() + audioFrame()
        // cut inside the key frame's common header, in its payload and in the audio frame
        listOf(0, junk.size + 20, junk.size + 100, stream.size - 10, stream.size).zipWithNext { from, to ->
            extractor.append(stream.copyOfRange(from, to))
        }
        // Arrays compare by reference, so both sides become lists to compare their contents.
        assertEquals(listOf(keyFrame(), textFrame(), audioFrame()).map { it.asList() }, frames.map { it.asList() })
    }

    @Test
    fun extractorResetDropsAPartFrame() {
        val frames = mutableListOf<ByteArray>()
        val extractor = QadpFramesExtractor(false) { frames += it }
        // 50 bytes passes the 40-byte common header but stops short of the 79-byte audio frame.
        // After reset, only the key frame that follows may be reported.
        extractor.append(audioFrame().copyOf(50))
        extractor.reset()
        extractor.append(keyFrame())
        assertEquals(listOf(keyFrame().asList()), frames.map { it.asList() })
    }
}
