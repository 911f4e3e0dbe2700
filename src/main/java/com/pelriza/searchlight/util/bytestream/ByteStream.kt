/*
 * A contract for sequential readers in which each call consumes its value's width. Le methods read
 * little-endian and the others big-endian, and unsigned 32-bit values come back as Long.
 */
package com.pelriza.searchlight.util.bytestream

import java.nio.charset.Charset

internal interface ByteStream {
    val size: Int
    fun readInt(): Int
    fun readIntLe(): Int
    fun readUInt32(): Long
    fun readUInt32Le(): Long
    fun readLong(): Long
    fun readLongLe(): Long
    fun readInt16(): Int
    fun readInt16Le(): Int
    fun readUInt16(): Int
    fun readUInt16Le(): Int
    fun readInt8(): Int
    fun readUInt8(): Int
    fun readString(size: Int, charset: Charset = Charsets.UTF_8): String
    fun readBytes(size: Int): ByteArray
    fun skip(size: Int)
}
