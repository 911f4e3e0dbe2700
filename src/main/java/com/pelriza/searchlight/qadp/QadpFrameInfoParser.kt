/*
 * Works out whether a byte array holds a Qadp frame at a given offset and, if so, how many bytes
 * the whole frame spans. getQadpFrameInfo checks the space left and the magic value, then chooses
 * a type-specific header-size function by frame type and passes it to getFrameInfo. getFrameInfo
 * parses and validates the 40-byte common header and adds the common, specific, meta and data
 * sizes. Unknown means there were too few bytes to judge, and Invalid means the bytes break a
 * rule.
 */
package com.pelriza.searchlight.qadp

import com.pelriza.searchlight.util.bytestream.readInt
import com.pelriza.searchlight.util.bytestream.readLong
import com.pelriza.searchlight.util.log.Log

public fun ByteArray.getQadpFrameInfo(offset: Int, sizeLeft: Int, debug: Boolean = false): QadpFrameInfo {
    // Fewer than 40 bytes cannot hold the common header, so the result is Unknown rather than
    // Invalid.
    if (sizeLeft < COMMON_HEADER_SIZE) {
        if (debug) {
            Log.v(LOG_TAG, "QadpFrame: invalid minimum size: $sizeLeft")
        }

        return QadpFrameInfo.Unknown
    }

    val headerMagic: Int
    headerMagic = readInt(offset)
    // Every frame starts with this magic value
    if (headerMagic != 0x12345679) {
        if (debug) {
            Log.v(LOG_TAG, "QadpFrame: invalid header: $headerMagic")
        }

        return QadpFrameInfo.Invalid
    }

    val frameInfo: QadpFrameInfo
    val frameType: Int
    frameType = readInt(offset + Int.SIZE_BYTES)
    if (debug) {
        Log.v("FramesExtractor", "QadpFrame: type is: $frameType")
    }

    // Types 3, 4, 6 and 255 share the zero-length control header, and any type not listed here is
    // Invalid.
    frameInfo = when (frameType) {
        // Media
        2 -> getFrameInfo(offset, debug, ::getAudioHeaderSize)
        1 -> { getFrameInfo(offset, debug, ::getVideHeaderSize) }

        3,
        4 -> getFrameInfo(offset, debug, ::getControlHeaderSize)

        // Other
        7 -> getFrameInfo(offset, debug, ::getDataHeaderSize)
        6 -> getFrameInfo(offset, debug, ::getControlHeaderSize)
        // Text frames are the only type that read fields past the common header, so only they need
        // 60 bytes (40 common plus five 4-byte lengths); with fewer bytes the result is Unknown.
        5 -> if (sizeLeft < COMMON_HEADER_SIZE + TEXT_HEADER_SIZE) QadpFrameInfo.Unknown else getFrameInfo(offset, debug, ::getTextHeaderSize)
        255 -> getFrameInfo(offset, debug, ::getControlHeaderSize)
        else -> QadpFrameInfo.Invalid
    }

    return frameInfo
}

private fun ByteArray.getFrameInfo(
    offset: Int,
    debug: Boolean,
    getSpecificHeaderSize: (QadpCommonFrame, Int, Boolean) -> Int
): QadpFrameInfo {
    val frame = parseQadpCommonFrame(offset)

    if (debug) {
        Log.v(LOG_TAG, "QadpFrame: sequence=${frame.sequenceNumber} metaSize=${frame.metaSize} dataSize=${frame.dataSize} flags=${frame.flags}")
    }

    if (!frame.isValid()) {
        return QadpFrameInfo.Invalid
    }

    val specificHeaderSize = getSpecificHeaderSize(frame, offset + COMMON_HEADER_SIZE, debug)
    if (specificHeaderSize == INVALID_HEADER_SIZE) {
        return QadpFrameInfo.Invalid
    }

    // The sum is done in Long so the Int terms cannot overflow. Example: an audio frame with
    // metaSize 100 and dataSize 1000 gives 40 + 28 + 100 + 1000 = 1168.
    val totalSize = COMMON_HEADER_SIZE.toLong() + specificHeaderSize + frame.metaSize + frame.dataSize
    // A negative text header size can pull the total below 40, and such a total is rejected here.
    if (totalSize < COMMON_HEADER_SIZE || totalSize > Int.MAX_VALUE) {
        return QadpFrameInfo.Invalid
    }

    return QadpFrameInfo.Valid(totalSize.toInt())
}

// offset - beginning of the type-specific header
private fun getVideHeaderSize(common: QadpCommonFrame, offset: Int, debug: Boolean): Int {
    // The 28-byte video header is present only when bit 0x1 is set, so flags 0x3 gives 28 and
    // flags 0x2 gives 0.
    return if ((common.flags and FLAG_MEDIA_KEY_FRAME) != 0) VIDEO_HEADER_SIZE else 0
}

private fun ByteArray.getTextHeaderSize(common: QadpCommonFrame, offset: Int, debug: Boolean): Int {
    // The five length fields sit at 0, 4, 8, 12 and 16 bytes past the common header.
    val sourceIdSize = readInt(offset)
    val encodingSize = readInt(offset + Int.SIZE_BYTES)
    val titleSize = readInt(offset + Int.SIZE_BYTES * 2)
    val prefixSize = readInt(offset + Int.SIZE_BYTES * 3)
    val textSize = readInt(offset + Int.SIZE_BYTES * 4)

    if (debug) {
        Log.d(LOG_TAG, "TextFrame: sourceIdSize=$sourceIdSize encodingSize=$encodingSize titleSize=$titleSize prefixSize=$prefixSize textSize=$textSize")
    }

    if (sourceIdSize < 0 || encodingSize < 0 || titleSize < 0 || prefixSize < 0 || textSize < 0) {
        return INVALID_HEADER_SIZE
    }

    // The five lengths include the data payload, so dataSize is subtracted here because
    // getFrameInfo adds it back. Example: lengths 4, 5, 6, 7 and 100 with dataSize 100 give 20 +
    // 122 - 100 = 42.
    val headerSize = TEXT_HEADER_SIZE.toLong() + sourceIdSize + encodingSize + titleSize + prefixSize + textSize - common.dataSize
    // Only Int.MIN_VALUE and lower are refused here, and other negative results go on to the total
    // check in getFrameInfo.
    if (headerSize > Int.MAX_VALUE || headerSize <= INVALID_HEADER_SIZE) {
        return INVALID_HEADER_SIZE
    }

    return headerSize.toInt()
}

private fun getAudioHeaderSize(common: QadpCommonFrame, offset: Int, debug: Boolean): Int = AUDIO_HEADER_SIZE

private fun getDataHeaderSize(common: QadpCommonFrame, offset: Int, debug: Boolean): Int = DATA_HEADER_SIZE

private fun getControlHeaderSize(common: QadpCommonFrame, offset: Int, debug: Boolean): Int = CONTROL_HEADER_SIZE

private fun ByteArray.parseQadpCommonFrame(offsetOfStartFrame: Int): QadpCommonFrame {
    // Fields start after the magic: type, sequence, dataSize, metaSize, two timestamps, flags.
    val type = readInt(offsetOfStartFrame + Int.SIZE_BYTES)
    // Byte offsets from the frame start are sequence 8, dataSize 12, metaSize 16, realTimestamp
    // 20, timestamp 28 and flags 36, which ends at 40.
    val sequenceNumber = readInt(offsetOfStartFrame + Int.SIZE_BYTES * 2)
    val dataSize = readInt(offsetOfStartFrame + Int.SIZE_BYTES * 3)
    val metaSize = readInt(offsetOfStartFrame + Int.SIZE_BYTES * 4)
    val realTimestamp = readLong(offsetOfStartFrame + Int.SIZE_BYTES * 5)
    val timestamp = readLong(offsetOfStartFrame + Long.SIZE_BYTES + Int.SIZE_BYTES * 5)
    val flags = readInt(offsetOfStartFrame + Long.SIZE_BYTES * 2 + Int.SIZE_BYTES * 5)

    // The constructor takes metaSize before dataSize, the reverse of their order in the bytes.
    return QadpCommonFrame(type, sequenceNumber, metaSize, dataSize, realTimestamp, timestamp, flags)
}

private fun QadpCommonFrame.isValid(): Boolean {
    // The OR test passes only when no bit above the low eight is set, so flags 0x101 fails. Meta
    // is capped at 1 MiB and data at 8 MiB.
    return sequenceNumber >= 0 &&
            metaSize >= 0 && metaSize <= MAX_META_SIZE &&
            dataSize >= 0 && dataSize <= MAX_DATA_SIZE &&
            realTimestamp >= 0 &&
            timestamp >= 0 &&
            (flags or FLAGS_MASK) == FLAGS_MASK
}

private const val LOG_TAG = "QadpFrameInfo"
/**
 * Ten ints: magic, type, sequence, dataSize, metaSize, two longs (each two ints) and flags.
 */
private const val COMMON_HEADER_SIZE = Int.SIZE_BYTES * 10
/**
 * Fixed specific header sizes in bytes are 28 for video and audio, 20 for the text lengths, and 0
 * for data and control.
 */
private const val VIDEO_HEADER_SIZE = Int.SIZE_BYTES * 7
private const val AUDIO_HEADER_SIZE = Int.SIZE_BYTES * 7
private const val TEXT_HEADER_SIZE = Int.SIZE_BYTES * 5
private const val DATA_HEADER_SIZE = 0
private const val CONTROL_HEADER_SIZE = 0
/**
 * This sentinel comes back from the header-size functions, and getFrameInfo compares against it.
 */
private const val INVALID_HEADER_SIZE = Int.MIN_VALUE
private const val MAX_META_SIZE = 1024 * 1024
private const val MAX_DATA_SIZE = 8 * 1024 * 1024

private const val FLAG_MEDIA_KEY_FRAME = 0x1
private const val FLAGS_MASK = 0xff
