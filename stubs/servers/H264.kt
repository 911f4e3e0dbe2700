// Part of the stand-in recorder: its H.264 encoder. A camera whose encoder's codec is "h264" streams its picture as
// Baseline H.264 key frames (SPS, PPS and an IDR slice of I_PCM macroblocks: the samples uncoded, as the standard
// allows), with 3-byte start codes, so any H.264 decoder shows the picture.
package servers

import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal object H264 {

    /** The JPEG picture as one H.264 access unit. */
    fun keyFrame(jpeg: ByteArray): ByteArray {
        val image = ImageIO.read(jpeg.inputStream())
        val mbWidth = (image.width + 15) / 16
        val mbHeight = (image.height + 15) / 16
        val sps = Bits().apply {
            u(8, 66); u(8, 0xC0); u(8, 30) // Constrained Baseline, level 3
            ue(0); ue(0); ue(2); ue(1); u(1, 0) // ids, log2_max_frame_num - 4, POC type 2, one reference, no gaps
            ue(mbWidth - 1); ue(mbHeight - 1); u(1, 1); u(1, 1)
            val cropRight = (mbWidth * 16 - image.width) / 2
            val cropBottom = (mbHeight * 16 - image.height) / 2
            if (cropRight + cropBottom > 0) { u(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom) } else u(1, 0)
            u(1, 0) // no VUI
        }
        val pps = Bits().apply { ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 0); u(1, 0); u(1, 0) }
        val slice = Bits().apply {
            ue(0); ue(7); ue(0); u(4, 0); ue(0) // first macroblock, I slice, PPS, frame_num, idr_pic_id
            u(1, 0); u(1, 0); se(0) // reference marking, QP delta
            for (mbY in 0 until mbHeight) for (mbX in 0 until mbWidth) {
                ue(25) // I_PCM
                align()
                for (y in 0 until 16) for (x in 0 until 16) u(8, yuv(image, mbX * 16 + x, mbY * 16 + y)[0])
                for (plane in 1..2) for (y in 0 until 8) for (x in 0 until 8) u(8, yuv(image, mbX * 16 + x * 2, mbY * 16 + y * 2)[plane])
            }
        }
        return nal(0x67, sps) + nal(0x68, pps) + nal(0x65, slice)
    }

    /** BT.601 studio-range Y, Cb, Cr of a pixel; the edge is repeated past the picture. */
    private fun yuv(image: java.awt.image.BufferedImage, x: Int, y: Int): IntArray {
        val rgb = image.getRGB(minOf(x, image.width - 1), minOf(y, image.height - 1))
        val r = rgb shr 16 and 0xFF
        val g = rgb shr 8 and 0xFF
        val b = rgb and 0xFF
        return intArrayOf(
            16 + (66 * r + 129 * g + 25 * b + 128 shr 8),
            128 + (-38 * r - 74 * g + 112 * b + 128 shr 8),
            128 + (112 * r - 94 * g - 18 * b + 128 shr 8),
        )
    }

    /** Start code, header byte, then the RBSP with its stop bit and emulation prevention bytes. */
    private fun nal(header: Int, rbsp: Bits): ByteArray {
        rbsp.u(1, 1)
        rbsp.align()
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 1, header.toByte())) }
        var zeros = 0
        for (byte in rbsp.bytes.toByteArray()) {
            if (zeros >= 2 && byte.toInt() and 0xFF <= 3) { out.write(3); zeros = 0 }
            out.write(byte.toInt())
            zeros = if (byte.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private class Bits {
        val bytes = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun u(bits: Int, value: Int) {
            for (i in bits - 1 downTo 0) {
                current = current shl 1 or (value shr i and 1)
                if (++count == 8) { bytes.write(current); current = 0; count = 0 }
            }
        }

        /** Exp-Golomb code. */
        fun ue(value: Int) {
            val length = 32 - Integer.numberOfLeadingZeros(value + 1)
            u(length - 1, 0)
            u(length, value + 1)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun align() { while (count != 0) u(1, 0) }
    }
}
