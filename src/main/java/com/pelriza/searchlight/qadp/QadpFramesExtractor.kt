/*
 * Rebuilds whole frames from byte chunks that can be split anywhere. Each append adds to a growing
 * buffer, finds the next frame magic, asks getQadpFrameInfo for the frame length and hands each
 * complete frame to onFrame as its own copy. currentIndex, frameStartIndex and frameInfo carry a
 * partly received frame across appends, and reset clears them together with the buffer.
 */
package com.pelriza.searchlight.qadp

import com.pelriza.searchlight.util.bytestream.ResizableByteArray
import com.pelriza.searchlight.util.bytestream.readInt
import com.pelriza.searchlight.util.log.Log

class QadpFramesExtractor(
	private val debug: Boolean,
	private val onFrame: (frame: ByteArray) -> Unit,
) {
	private val logTag = "QadpFramesExtractor"
	private val buffer = ResizableByteArray(65536)
	private var currentIndex = 0
	private var frameStartIndex = -1
	private var frameInfo: QadpFrameInfo = QadpFrameInfo.Unknown

	fun append(data: ByteArray) {
		buffer.append(data)
		val bytes = buffer.bytes
		while (true) {
			if (frameStartIndex < 0) {
				val foundIndex = bytes.indexOf(FRAME_MAGIC, currentIndex, buffer.size)
				// When no magic is found, scanning resumes three bytes before the end, so a magic
				// split across two appends is still seen. With 10 bytes buffered, the next scan
				// starts at 7.
				currentIndex = if (foundIndex >= 0) foundIndex + FRAME_MAGIC.size else (buffer.size - FRAME_MAGIC.size + 1).coerceAtLeast(0)
				frameStartIndex = foundIndex
			}
			if (frameStartIndex < 0) return
			if (frameInfo is QadpFrameInfo.Unknown) frameInfo = bytes.getQadpFrameInfo(offset = frameStartIndex, sizeLeft = buffer.size - frameStartIndex, debug)
			val frameInfo = frameInfo
			// Unknown means there are too few bytes to size the frame yet, so the frame start is
			// kept until the next append.
			if (frameInfo == QadpFrameInfo.Unknown) return
			if (frameInfo == QadpFrameInfo.Invalid) {
				Log.w(logTag, "Invalid frame found at $frameStartIndex buffer.size=${buffer.size}")
				// Dropping the start lets the search go on from just past the bad magic.
				frameStartIndex = -1
				this.frameInfo = QadpFrameInfo.Unknown
				continue
			}
			if (frameInfo !is QadpFrameInfo.Valid) continue
			if (frameStartIndex + frameInfo.size > buffer.size) return
			// A magic found inside the frame is only logged, and the frame is still emitted whole.
			bytes.indexOf(FRAME_MAGIC, startFrom = frameStartIndex + FRAME_MAGIC.size, searchTo = (frameStartIndex + frameInfo.size + 3).coerceAtMost(buffer.size)).let {
				if (it < 0) return@let
				Log.e(logTag, "Frame found in frame at $it type=${bytes.readInt(it + 4)} current frame.size=${frameInfo.size} buffer.size=${buffer.size}")
			}
			val frame = bytes.copyOfRange(frameStartIndex, frameStartIndex + frameInfo.size)
			// consume drops everything up to the end of the frame, including any bytes skipped
			// before its magic, so the indices restart at 0.
			buffer.consume(frameStartIndex + frameInfo.size)
			currentIndex = 0
			frameStartIndex = -1
			this.frameInfo = QadpFrameInfo.Unknown
			onFrame(frame)
		}
	}

	fun reset() {
		buffer.reset()
		currentIndex = 0
		frameStartIndex = -1
		frameInfo = QadpFrameInfo.Unknown
	}
}
