/*
 * Checks getQadpFrameInfo, which reads a frame's common header at an offset and reports one of
 * three results: the whole frame's size, Invalid for a bad header, or Unknown when too few bytes
 * are available to decide. videoFrame leaves the meta and data bytes as zeros, because only the
 * header fields decide the result.
 */
package com.pelriza.searchlight.qadp

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QadpFrameInfoParserTest {

    /**
     * Common header (magic, type, sequence, data size, meta size, two timestamps, flags), then a
     * video header on key frames, meta and data.
     */
    private fun videoFrame(flags: Int, meta: Int, data: Int, magic: Int = 0x12345679): ByteArray {
        // Bit 0 of flags marks a key frame, which carries a 28-byte video header counted into the
        // frame size. The common header is 40 bytes: five ints, two longs and one int.
        val header = if (flags and 1 != 0) 28 else 0
        return ByteBuffer.allocate(40 + header + meta + data)
            .putInt(magic).putInt(1).putInt(7).putInt(data).putInt(meta)
            .putLong(1_700_000_000_000).putLong(1_700_000_000_000).putInt(flags)
            .array()
    }

    @Test
    fun frameSizeCoversHeadersMetaAndData() {
        val key = videoFrame(flags = 1, meta = 8, data = 100)
        assertEquals(QadpFrameInfo.Valid(40 + 28 + 8 + 100), key.getQadpFrameInfo(0, key.size))
        val delta = videoFrame(flags = 0, meta = 0, data = 50)
        assertEquals(QadpFrameInfo.Valid(40 + 50), delta.getQadpFrameInfo(0, delta.size))
    }

    @Test
    fun shortBadOrCorruptHeadersAreNotFrames() {
        val frame = videoFrame(flags = 1, meta = 0, data = 10)
        // 39 bytes is one short of the 40-byte common header, so the size cannot be read yet.
        assertEquals(QadpFrameInfo.Unknown, frame.getQadpFrameInfo(0, 39))
        assertEquals(QadpFrameInfo.Invalid, videoFrame(1, 0, 10, magic = 0x11111111).getQadpFrameInfo(0, 78))
        // A flags value of 0x100 is rejected, and so is a negative meta size.
        assertEquals(QadpFrameInfo.Invalid, videoFrame(flags = 0x100, meta = 0, data = 10).getQadpFrameInfo(0, 50))
        assertEquals(QadpFrameInfo.Invalid, videoFrame(flags = 0, meta = -1, data = 10).getQadpFrameInfo(0, 50))
    }

    @Test
    fun payloadIsBoundedAt8MiBAndMetaAt1MiB() {
        val mib = 1024 * 1024
        // Only 68 bytes are passed, the common header plus the video header, so the 2 MiB payload
        // never needs to be present. 2 MiB of data is within the data bound, but 2 MiB of meta is
        // over the meta bound.
        assertEquals(QadpFrameInfo.Valid(40 + 28 + 2 * mib), videoFrame(1, 0, 2 * mib).getQadpFrameInfo(0, 68))
        assertEquals(QadpFrameInfo.Invalid, videoFrame(1, 2 * mib, 0).getQadpFrameInfo(0, 68))
    }
}
