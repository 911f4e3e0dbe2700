/*
 * Decodes one buffered media frame. A fixed header value and a type code pick a parser, and each
 * parser reads its fields strictly in wire order from the current stream position: the common
 * block, then the type-specific fields, then meta, then the payload. Video goes to PelriZaParser,
 * audio and text are decoded here, and every other type yields Unknown. Any exception along the
 * way is logged and turned into Invalid. That includes a read past the end, a stream that is not
 * an ArrayByteStream, a bad meta size and an unrecognised codec.
 */
package com.pelriza.searchlight.qadp

import com.pelriza.searchlight.qadp.legacy.PelriZaParser
import com.pelriza.searchlight.util.bytestream.ArrayByteStream
import com.pelriza.searchlight.util.bytestream.ByteStream
import com.pelriza.searchlight.util.log.Log

private const val LOG_TAG = "QadpFrame"

const val MEDIA_FRAMING = 0x12345679

const val MEDIA_FRAMING_TYPE_VIDEO = 1
const val MEDIA_FRAMING_TYPE_AUDIO = 2
const val MEDIA_FRAMING_TYPE_END_OF_STREAM = 3
const val MEDIA_FRAMING_TYPE_FAULT = 4
const val MEDIA_FRAMING_TYPE_TEXT = 5
const val MEDIA_FRAMING_TYPE_RESET = 6
const val MEDIA_FRAMING_TYPE_DATA = 7
const val MEDIA_FRAMING_TYPE_KEEPALIVE = 0xff

internal fun ByteStream.parseQadpFrame(debug: Boolean = false): QadpFrame {
	return try {
		// Parse stream header: check the first 4 bytes
		val header = readInt()
		if (header != MEDIA_FRAMING) {
			error("Invalid header: bufferSize=${size} header=0x${header.toString(16)}")
		}
		// Parse stream type
		val type = readInt()
		if (debug) Log.v(LOG_TAG, "parse: bufferSize=${size} type=${type}")
		// The cast runs for every type, not only video, so a stream that is not array-backed fails
		// here and the frame ends as Invalid. PelriZaParser gets the whole backing array rather
		// than the stream position, and a null from it becomes Invalid, not Unknown.
		val array = (this as ArrayByteStream).array
		when (type) {
			MEDIA_FRAMING_TYPE_VIDEO ->
				PelriZaParser.parseRaw(array)
					?: QadpFrame.Invalid
			MEDIA_FRAMING_TYPE_AUDIO -> parseQadpAudioFrame(debug)
			MEDIA_FRAMING_TYPE_END_OF_STREAM -> QadpFrame.Unknown
			MEDIA_FRAMING_TYPE_FAULT -> QadpFrame.Unknown
			MEDIA_FRAMING_TYPE_TEXT -> parseQadpTextFrame(debug)
			MEDIA_FRAMING_TYPE_RESET -> QadpFrame.Unknown
			MEDIA_FRAMING_TYPE_DATA -> QadpFrame.Unknown
			MEDIA_FRAMING_TYPE_KEEPALIVE -> QadpFrame.Unknown
			else -> QadpFrame.Unknown
		}
	} catch (e: Throwable) {
		Log.w(LOG_TAG, "parse", e)
		QadpFrame.Invalid
	}
}

private fun ByteStream.parseQadpAudioFrame(debug: Boolean): QadpFrame.Media.Audio {
	val common = parseQadpCommonFrame(MEDIA_FRAMING_TYPE_AUDIO)
	val requestId = readInt()
	val channels = readInt8()
	val bitsPerSample = readInt8()
	val speedPercent = readInt16()
	val sampleRate = readInt()
	// The codec and encoder names each take a fixed 8-byte slot padded with zero bytes.
	val codec = getNullTerminatedString(readBytes(8))
	val encoderId = getNullTerminatedString(readBytes(8))
	val meta = readBytes(common.metaSize).takeIf { it.isNotEmpty() }
	// csd0 is the two bytes that sit four and three bytes before the end of meta, so with metaSize
	// 10 it is meta[6] and meta[7]. An empty meta gives null, while a metaSize of 1 to 3 makes the
	// start negative, which throws and makes the frame Invalid.
	val csd0 = meta?.copyOfRange(common.metaSize - 4, common.metaSize - 2)
	val data = readBytes(common.dataSize)
	if (debug) Log.v(
		LOG_TAG, buildString {
			append("parseQadpAudioFrame:")
			append("\n\tsequenceNumber=${common.sequenceNumber}")
			append("\n\tmetaSize=${common.metaSize}")
			append("\n\tdataSize=${common.dataSize}")
			append("\n\trealTimestamp=${common.realTimestamp}")
			append("\n\ttimestamp=${common.timestamp}")
			append("\n\tflags=${common.flags}")
			append("\n\trequestId=${requestId}")
			append("\n\tchannels=${channels}")
			append("\n\tbitsPerSample=${bitsPerSample}")
			append("\n\tspeedPercent=${speedPercent}")
			append("\n\tsampleRate=${sampleRate}")
			append("\n\tcodec=${codec}")
			append("\n\tencoderId=${encoderId}")
			append("\n\tmetaSize=${common.metaSize}")
			append("\n\tdataSize=${common.dataSize}")
			append("\n\tcsd0=${csd0.contentToString()}")
			append('\n')
		}
	)
	return QadpFrame.Media.Audio(
		sequenceNumber = common.sequenceNumber,
		realTimestampMicros = common.realTimestamp,
		timestampMicros = common.timestamp,
		requestId = requestId,
		channels = channels,
		bitsPerSample = bitsPerSample,
		speed = speedPercent / 100f,
		sampleRate = sampleRate,
		codec = codec.toAudioCodec(),
		encoderId = encoderId,
		data = data,
		csd0 = csd0,
	)
}

private fun ByteStream.parseQadpTextFrame(debug: Boolean): QadpFrame.Media.Text {
	val common = parseQadpCommonFrame(MEDIA_FRAMING_TYPE_TEXT)
	val sourceIdSize = readInt()
	val encodingSize = readInt()
	val titleSize = readInt()
	val prefixSize = readInt()
	val textSize = readInt()
	// Meta comes after the five size fields and is skipped unread. dataSize is never used, because
	// each string carries its own length.
	skip(common.metaSize)
	val sourceId = readString(sourceIdSize)
	val encoding = readString(encodingSize)
	// Only the encoding name picks the charset for title, prefix and text, and any name other than
	// ascii falls back to UTF-8. sourceId and encoding are themselves read with readString's
	// default.
	val charset = when (encoding.lowercase()) {
		"ascii" -> Charsets.US_ASCII
		"utf-8" -> Charsets.UTF_8
		else -> Charsets.UTF_8
	}
	val title = readString(titleSize, charset)
	val prefix = readString(prefixSize, charset)
	val text = readString(textSize, charset)
	if (debug) Log.v(
		LOG_TAG, buildString {
			append("parse.text:")
			append("\n\tsequenceNumber=${common.sequenceNumber}")
			append("\n\tmetaSize=${common.metaSize}")
			append("\n\tdataSize=${common.dataSize}")
			append("\n\trealTimestamp=${common.realTimestamp}")
			append("\n\ttimestamp=${common.timestamp}")
			append("\n\tflags=${common.flags}")
			append("\n\tsourceIdSize=${sourceIdSize}")
			append("\n\tencodingSize=${encodingSize}")
			append("\n\ttitleSize=${titleSize}")
			append("\n\tprefixSize=${prefixSize}")
			append("\n\ttextSize=${textSize}")
			append("\n\tsourceId=${sourceId}")
			append("\n\tencoding=${encoding}")
			append("\n\ttitle=${title}")
			append("\n\tprefix=${prefix}")
			append("\n\ttext=\n\t\t")
			append(text.replace("\n", "\n\t\t"))
		}
	)
	return QadpFrame.Media.Text(
		sequenceNumber = common.sequenceNumber,
		realTimestampMicros = common.realTimestamp,
		timestampMicros = common.timestamp,
		sourceId = sourceId,
		title = title,
		prefix = prefix,
		text = text,
	)
}

/**
 * Named arguments are evaluated in the order written, so this order is the wire order: sequence
 * number, data size, meta size, two 64-bit timestamps, then flags. type is passed in because the
 * caller has already read it.
 */
private fun ByteStream.parseQadpCommonFrame(type: Int) = QadpCommonFrame(
	type = type,
	sequenceNumber = readInt(),
	dataSize = readInt(),
	metaSize = readInt(),
	realTimestamp = readLong(),
	timestamp = readLong(),
	flags = readInt(),
)

/**
 * Reading stops at the first zero byte or at the end of the slot. A slot holding aac followed by
 * five zeros gives aac, and a slot with no zero byte keeps all 8 bytes.
 */
private fun getNullTerminatedString(bytes: ByteArray): String {
	var i = 0
	while (i < bytes.size && bytes[i] != 0.toByte()) {
		i++
	}
	return String(bytes, 0, i, Charsets.UTF_8)
}

/**
 * Matching is exact and case-sensitive, so AAC throws just like an unknown name.
 */
fun String.toAudioCodec(): QadpFrame.Media.Audio.Codec = when (this) {
	"g726" -> QadpFrame.Media.Audio.Codec.G726
	"gsm06.10" -> QadpFrame.Media.Audio.Codec.GSM_FR
	"aac" -> QadpFrame.Media.Audio.Codec.AAC
	"g711" -> QadpFrame.Media.Audio.Codec.G711u
	"g711a" -> QadpFrame.Media.Audio.Codec.G711a
	"adpcm" -> QadpFrame.Media.Audio.Codec.ADPCM
	"pcm" -> QadpFrame.Media.Audio.Codec.PCM
	else -> error("Unknown audio codec")
}
