/*
 * Decodes big-endian and little-endian integers from a byte array at an offset the caller gives,
 * without bounds checks. Each byte is masked with 0xFF before shifting so its sign does not spill
 * into the higher bits. Only the signed 16-bit and 8-bit readers leave one byte unmasked, so that
 * they sign-extend.
 */
package com.pelriza.searchlight.util.bytestream

/**
 * The bytes 12 34 56 78 give 0x12345678, and readIntLe below gives 0x78563412 for the same bytes.
 */
internal fun ByteArray.readInt(offset: Int): Int {
    return ((this[offset + 0].toInt() and 0xFF) shl 24) or
            ((this[offset + 1].toInt() and 0xFF) shl 16) or
            ((this[offset + 2].toInt() and 0xFF) shl 8) or
            ((this[offset + 3].toInt() and 0xFF) shl 0)
}

internal fun ByteArray.readIntLe(offset: Int): Int {
    return ((this[offset + 0].toInt() and 0xFF) shl 0) or
            ((this[offset + 1].toInt() and 0xFF) shl 8) or
            ((this[offset + 2].toInt() and 0xFF) shl 16) or
            ((this[offset + 3].toInt() and 0xFF) shl 24)
}

/**
 * Masking the Long keeps the result in 0..4294967295, so FF FF FF FF gives 4294967295, not -1.
 */
internal fun ByteArray.readUInt32(offset: Int): Long {
    return readInt(offset).toLong() and 0xFFFFFFFF
}

internal fun ByteArray.readUInt32Le(offset: Int): Long {
    return readIntLe(offset).toLong() and 0xFFFFFFFF
}

/**
 * The low half is masked so its sign bits do not overwrite the high half.
 */
internal fun ByteArray.readLong(offset: Int): Long {
    return readInt(offset + 0).toLong() shl 32 or
            (readInt(offset + 4).toLong() and 0xFFFFFFFF)
}

internal fun ByteArray.readLongLe(offset: Int): Long {
    return readIntLe(offset + 0).toLong() and 0xffffffff or
            ((readIntLe(offset + 4).toLong() and 0xFFFFFFFF) shl 32)
}

/**
 * The first byte is left unmasked so it sign-extends: FF FE gives -2, while readUInt16 gives
 * 65534.
 */
internal fun ByteArray.readInt16(offset: Int): Int {
    return ((this[offset + 0].toInt() shl 8) or (this[offset + 1].toInt() and 0xFF))
}

internal fun ByteArray.readInt16Le(offset: Int): Int {
    return ((this[offset + 0].toInt() and 0xFF) or (this[offset + 1].toInt() shl 8))
}

internal fun ByteArray.readUInt16(offset: Int): Int {
    return ((this[offset + 0].toInt() and 0xFF) shl 8) or ((this[offset + 1].toInt() and 0xFF))
}

internal fun ByteArray.readUInt16Le(offset: Int): Int {
    return ((this[offset + 0].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8))
}

internal fun ByteArray.readInt8(offset: Int): Int {
    return this[offset].toInt()
}

internal fun ByteArray.readUInt8(offset: Int): Int {
    return this[offset].toInt() and 0xFF
}
