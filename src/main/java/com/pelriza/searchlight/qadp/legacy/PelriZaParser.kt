/*
 * Turns one raw frame buffer into a QadpFrame. parseRaw reads the type word at offset 4 and uses
 * hasValidLayout to check that the header and the declared payload fit. It then passes video
 * frames to parseVideoFrame and audio frames to parseAudioFrame; every other type, and any failed
 * check, gives null. Video parsing splits the buffer into the image payload and the trailing
 * metadata, then scans that metadata for an on-cam byte and for privacy patch rectangles. The two
 * flag fields live on the singleton object, so each video parse overwrites what the previous one
 * left there.
 */
package com.pelriza.searchlight.qadp.legacy

import com.pelriza.searchlight.qadp.QadpFrame
import com.pelriza.searchlight.qadp.toAudioCodec
import com.pelriza.searchlight.util.bytestream.readInt
import com.pelriza.searchlight.util.bytestream.readInt16
import com.pelriza.searchlight.util.bytestream.readInt8
import com.pelriza.searchlight.util.bytestream.readIntLe
import com.pelriza.searchlight.util.bytestream.readLong
import com.pelriza.searchlight.util.bytestream.readUInt16Le
import com.pelriza.searchlight.util.bytestream.readUInt32
import com.pelriza.searchlight.util.bytestream.readUInt32Le
import com.pelriza.searchlight.util.bytestream.readUInt8

import java.io.ByteArrayOutputStream

object PelriZaParser {

    /**
     * A key frame yields a supported stream only if its zero-terminated codec name equals one of
     * these exactly.
     */
    val SUPPORTED_CODECS = arrayOf("h264", "h265", "jpeg")

    val CRC_START = 0x123456789L

    /**
     * Only VIDEO and AUDIO reach a parser. END_OF_STREAM is also reused as the frame type of every
     * non-key video frame.
     */
    val VIDEO = 1
    val DATA = 7
    val AUDIO = 2
    val END_OF_STREAM = 3
    val FAULT = 4
    val TEXT_OVERLAY = 5
    val KEEP_ALIVE = 255

    /**
     * Bit 0 of the word at offset 36 marks a key frame, which moves the video payload start from
     * 40 to 68.
     */
    val KEY_FRAME = 1 shl 0
    val KEY_FRAME_SUMMARIZED = 5
    val AUDIO_FRAME = 1 shl 1
    val PRE_START_REFERENCE = 1 shl 2

    /**
     * Both flags are shared by every caller of this object. Each video parse sets them and copies
     * them into its packet.
     */
    private var isOnCamRecognised = false
    private var isPrivacyPatchPresent = false

    fun parseRaw(data: ByteArray): QadpFrame? {
        // Frames under 16 bytes cannot hold the length, type, stream id and data size words, so
        // they are dropped.
        if (data.size < 16) {
            return null
        }
        val length = data.readUInt32(0)
        val type = data.readInt(4)
        return when {
            // The layout check runs first, so the parsers can read fixed offsets without going out
            // of range.
            type == VIDEO -> if (hasValidLayout(data, type)) parseVideoFrame(data) else null
            type == AUDIO -> if (hasValidLayout(data, type)) parseAudioFrame(data) else null
            else -> null
        }
    }

    // Checks that the header and the declared payload fit inside the frame
    private fun hasValidLayout(data: ByteArray, type: Int): Boolean {
        // The declared payload size at offset 12 is shared by both layouts, so a negative size
        // rejects either one.
        val dataSize = data.readInt(12)
        if (dataSize < 0) {
            return false
        }
        return when (type) {
            VIDEO -> {
                // Video needs 68 bytes even for non-key frames, because the codec name is read
                // from bytes 52 to 67. For example, a 100-byte key frame passes with dataSize 32
                // (100 - 68) but fails with 33.
                if (data.size < 68) {
                    return false
                }
                val keyFrame = (data.readUInt32(36) and KEY_FRAME.toLong()) != 0L
                val payloadStart = if (keyFrame) 68 else 40
                dataSize <= data.size - payloadStart
            }
            // Audio needs 72 bytes because parseAudioFrame reads a 16-bit word at offset 70. A
            // non-empty payload needs at least 4 bytes, because the timestamp bytes are copied
            // from dataSize - 4 to dataSize - 2.
            AUDIO -> data.size >= 72 && dataSize <= data.size - 68 &&
                    (dataSize == 0 || dataSize >= 4)
            else -> false
        }
    }

    /**
     * Walks little-endian tagged entries after the start tag and returns the fourth payload byte
     * of the first matching entry with sub type 0xe, or null.
     */
    private fun parseMetadataForOnCam(metadata: ByteArray): Byte? {
        val metadataLength = metadata.size
        var byteIterator = 0
        if (metadataLength < 4) {
            return null
        }
        val tag = metadata.readUInt32Le(byteIterator)
        if (tag != 0x80000001L) {
            return null
        }
        byteIterator += 4
        // Each entry: 4-byte tag, 4-byte sub type, 4-byte length, then the payload
        while (metadataLength - byteIterator >= 12) {
            val subTag = metadata.readUInt32Le(byteIterator)
            byteIterator += 4
            if (subTag != 0xDADADADAL) {
                // A non-matching entry skips its sub type and length words and then its payload.
                val skipLength = metadata.readIntLe(byteIterator + 4)
                // A skip length that would run past the buffer ends the search with null instead
                // of reading out of range.
                if (skipLength < 0 || skipLength > metadataLength - byteIterator - 8) {
                    return null
                }
                byteIterator += 8 + skipLength
                continue
            }
            val subType = metadata.readUInt32Le(byteIterator)
            byteIterator += 4
            val subLength = metadata.readIntLe(byteIterator)
            byteIterator += 4
            val remaining = metadataLength - byteIterator - subLength
            // A matching entry with a bad length keeps the 12 header bytes already consumed, and
            // scanning resumes inside its payload.
            if (subLength < 0 || remaining < 0) {
                continue
            }
            // The bound checks the whole buffer, not subLength. With a payload of 00 00 00 07,
            // this returns 7.
            if (subType == 0xeL && byteIterator + 3 < metadataLength) {
                return metadata[byteIterator + 3]
            }
            byteIterator += subLength
        }
        return null
    }

    /**
     * Returns the patches from three tagged blocks, or null when the header tags differ, the frame
     * is not a key frame, or no patch is found.
     */
    private fun parseMetadataForPrivacyPatch(
        metadata: ByteArray,
        hasKeyFrame: Boolean
    ): ArrayList<RawPatch>? {
        val metadataLength = metadata.size
        if (metadataLength < 8) {
            return null
        }
        val startTag = metadata.readUInt32Le(0)
        if (startTag != 0x80000001L) {
            return null
        }
        val dadaTag = metadata.readUInt32Le(4)
        if (dadaTag != 0xDADADADAL) {
            return null
        }
        var offset1 = 0
        var offset2 = 0
        var offset3 = 0
        if (hasKeyFrame) {
            // Remember the last position of each patch block tag
            var index = 0
            // Because the condition is index + 4 < size, a tag in the final four bytes is never
            // recorded. A later copy of a tag replaces the earlier offset.
            while (index + 4 < metadata.size) {
                val currentByte = metadata.readUInt32Le(index)
                if (currentByte == 0xF00L) {
                    offset1 = index
                }
                if (currentByte == 0xFL) {
                    offset3 = index
                }
                if (currentByte == 0xF0L) {
                    offset2 = index
                }
                index += 4
            }
        }
        // Blocks are read in this fixed order, so patches come out grouped by tag. An offset left
        // at 0 points at the start tag, which the tag test below skips.
        val tags = arrayOf(offset1, offset2, offset3)
        val patchList = ArrayList<RawPatch>()
        for (o in tags) {
            var index = o
            if (metadataLength < 4) {
                return null
            }
            val tag = metadata.readUInt32Le(index)
            index += 4
            if (!hasKeyFrame ||
                (tag != 0xF0L && tag != 0xFL && tag != 0xF00L)
            ) {
                continue
            }

            if (index + 4 > metadataLength) {
                continue
            }
            val length = metadata.readUInt32Le(index)
            index += 4
            // A block whose length runs past the metadata is skipped, and the remaining blocks are
            // still read.
            if (length > (metadataLength - index).toLong()) {
                continue
            }
            val data = metadata.copyOfRange(
                index, index +
                        length
                    .toInt()
            )
            if (length > 0) {
                // Each patch is four little-endian 16-bit values
                for (i in 0..(data.size - 8) step 8) {
                    val left = data.readUInt16Le(i)
                    val top = data.readUInt16Le(i + 2)
                    val right = data.readUInt16Le(i + 4)
                    val bottom = data.readUInt16Le(i + 6)
                    val rawPatch = RawPatch(
                        left.toInt(),
                        top.toInt(),
                        right.toInt(),
                        bottom.toInt()
                    )
                    patchList.add(rawPatch)
                }
            }
        }
        return patchList.ifEmpty { null }
    }

    // Reads up to length bytes as a zero-terminated UTF-8 string
    private fun char_(data: ByteArray, offset: Int, length: Int): String {
        val s = ByteArrayOutputStream()
        val bytes = (0 until length).map { data.readInt8(it + offset) }
        for (b in bytes) {
            if (b.toInt() == 0) {
                break
            }
            s.write(b.toInt())
        }
        val result = s.toByteArray().toString(Charsets.UTF_8)
        s.close()
        return result
    }

    /**
     * Reads the fixed 68-byte audio header and returns the payload with a two-byte timestamp slice
     * taken from near its end.
     */
    private fun parseAudioFrame(data: ByteArray): QadpFrame {
        @Suppress("UNUSED_VARIABLE")
        val length = data.readInt(0)
        @Suppress("UNUSED_VARIABLE")
        val type = data.readInt(4)
        val streamId = data.readInt(8)
        val dataSize = data.readInt(12)
        @Suppress("UNUSED_VARIABLE")
        val pad1 = data.readInt(16)
        val firstTimestamp = data.readLong(20)
        val timecode = data.readLong(28)
        @Suppress("UNUSED_VARIABLE")
        val crc = data.readUInt32(36)
        val frameIndex = data.readInt(40)
        val numberOfChannels = data.readUInt8(44)
        val sampleSize = data.readUInt8(45)
        // Volume is signed and scaled by 1/100, so 50 becomes 0.5f.
        val volume = data.readInt16(46)
        val sampleRate = data.readInt(48)
        val dataType = char_(data, 52, 8)
        val config = char_(data, 52 + 8, 8)
        val dataOffset = 68
        val rawData: ByteArray
        val timestampDataOffset = dataOffset + dataSize
        this.let {
            // hasValidLayout has already ensured that dataOffset + dataSize fits in data.
            rawData = data.copyOfRange(dataOffset, timestampDataOffset)
        }
        var timestampData: ByteArray? = null
        if (rawData.isNotEmpty()) {
            // For dataSize 100, this copies payload bytes 96 and 97. An empty payload leaves
            // timestampData null.
            timestampData = rawData.copyOfRange(
                dataSize - 4,
                dataSize - 2
            )
        }
        @Suppress("UNUSED_VARIABLE")
        val countDataOffset = data.readUInt16Le(70)
        @Suppress("UNUSED_VARIABLE")
        val cData = data.copyOfRange(dataOffset + dataSize, data.size)
        return QadpFrame.Media.Audio(
            streamId, firstTimestamp, timecode, frameIndex, numberOfChannels,
            sampleSize, volume / 100f, sampleRate,
            dataType.toAudioCodec(), config, rawData, timestampData
        )
    }

    /**
     * Splits a video frame into header fields, the image payload and the trailing metadata, then
     * runs both metadata scans.
     */
    private fun parseVideoFrame(data: ByteArray): QadpFrame {
        val streamId = data.readInt(8)
        val dataSize = data.readInt(12)
        @Suppress("UNUSED_VARIABLE")
        val pad = data.readInt(16)
        val firstTimestamp = data.readLong(20)
        val timecode = data.readLong(28)
        @Suppress("UNUSED_VARIABLE")
        val crc = data.readUInt32(36)
        val nameDataOffset = 40
        var dataOffset = nameDataOffset
        @Suppress("UNUSED_VARIABLE")
        val cameraId = data.readInt(nameDataOffset)
        val width = data.readInt(44)
        val height = data.readInt(48)
        val s = ByteArrayOutputStream()
        // The codec name comes from the 16 bytes at 52 up to the first zero. For non-key frames
        // these bytes overlap the payload, which starts at 40.
        val codecBytes = (0 until 16).map { data.readInt8(52 + it) }
        for (b in codecBytes) {
            if (b.toInt() == 0) {
                break
            }
            s.write(b.toInt())
        }
        val codec = s.toByteArray().toString(Charsets.UTF_8)
        s.close()
        val frameType: Int
        val keyFrame = ((crc and KEY_FRAME.toLong()) != 0L)
        val frameType2 = if (keyFrame) {
            PelriZaParser.VIDEO
        } else {
            PelriZaParser.END_OF_STREAM
        }
        // Integer division truncates, so 4500 becomes 4.
        val fourSecondsTimeStamp = (firstTimestamp / 1000)
        // Every non-key frame counts as supported; only key frames are checked against
        // SUPPORTED_CODECS.
        val isStreamSupported = (SUPPORTED_CODECS.contains(codec) || !keyFrame)
        frameType = if (keyFrame) {
            dataOffset = 68
            frameType2
        } else {
            PelriZaParser.END_OF_STREAM
        }
        // dataOffset now marks the payload end. For a non-key frame of 80 bytes with dataSize 20,
        // the image is bytes 40 to 59 and the metadata is bytes 60 to 79.
        dataOffset += dataSize
        var image = ByteArray(0)
        var metadata: ByteArray
        val exitTimestamp = ByteArray(0)
        var onCamData: Byte? = null
        var privacyPatches: ArrayList<RawPatch>? = null
        try {
            metadata = data.copyOfRange(dataOffset, data.size)
            image = data.copyOfRange(dataOffset - dataSize, dataOffset)
            onCamData = parseMetadataForOnCam(metadata)
            // When parseMetadataForOnCam returns normally, the flag is rewritten from its result.
            // If OutOfMemoryError is caught earlier, the flag keeps the value from the previous
            // frame.
            isOnCamRecognised = onCamData != null
            try {
                privacyPatches = parseMetadataForPrivacyPatch(metadata, keyFrame)
                isPrivacyPatchPresent = privacyPatches != null
            } catch (e: OutOfMemoryError) {
                // After OutOfMemoryError, metadata is emptied. privacyPatches stays null, and
                // isPrivacyPatchPresent keeps its earlier value.
                metadata = ByteArray(0)
            }
        } catch (e: OutOfMemoryError) {
            // If the error happens before the image copy completes, image stays empty, so the
            // packet reports no image.
            metadata = ByteArray(0)
        }
        return QadpFrame.Media.Video(
            streamId, firstTimestamp, timecode, RawDataPacket(
                frameType, fourSecondsTimeStamp, image, metadata, exitTimestamp,
                (image.isNotEmpty()), isOnCamRecognised, onCamData, privacyPatches,
                isPrivacyPatchPresent, isStreamSupported, width = width, height = height,
                codecType = codec, seqNumber = streamId, dataSize = data.size
            )
        )
    }

}
