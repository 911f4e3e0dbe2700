/*
 * Holds the frame magic and a byte-sequence search shared by the extractor.
 */
@file:JvmName("QadpFramesExtractorKt")

package com.pelriza.searchlight.qadp

internal val FRAME_MAGIC = byteArrayOf(0x12, 0x34, 0x56, 0x79)

/**
 * searchTo is the exclusive end of the whole match. With searchTo 10 and a 4-byte sequence, start
 * positions 0 to 6 are checked.
 */
internal fun ByteArray.indexOf(
	sequence: ByteArray,
	startFrom: Int = 0,
	searchTo: Int,
): Int {
	if (sequence.isEmpty() || startFrom < 0) return -1
	// Check every start position so a partial match does not hide a following full one
	for (i in startFrom..searchTo - sequence.size) {
		if (sequence.indices.all { this[i + it] == sequence[it] }) return i
	}
	return -1
}
