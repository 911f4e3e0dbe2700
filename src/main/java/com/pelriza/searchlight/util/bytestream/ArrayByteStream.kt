/*
 * Reads primitive values in order from an in-memory byte array, moving a cursor forward by the
 * width of each value read. Each read decodes at the current offset through the ByteConverter
 * extension functions, with no bounds check of its own, so reading past the end throws from array
 * indexing.
 */
package com.pelriza.searchlight.util.bytestream

import java.nio.charset.Charset

internal data class ArrayByteStream(val array: ByteArray) : ByteStream {
    /**
     * The cursor is not a constructor property, so copy() and equals() ignore it, and a copy
     * starts reading at 0.
     */
    private var offset: Int = 0

    /**
     * The total length of the array, not the bytes left; it does not shrink as reads advance.
     */
    override val size: Int = array.size

    override fun readInt(): Int {
        // apply returns the decoded value and moves the cursor after the read.
        return array.readInt(offset).apply { offset += Int.SIZE_BYTES }
    }

    override fun readIntLe(): Int {
        return array.readIntLe(offset).apply { offset += Int.SIZE_BYTES }
    }

    override fun readUInt32(): Long {
        return array.readUInt32(offset).apply { offset += Int.SIZE_BYTES }
    }

    override fun readUInt32Le(): Long {
        return array.readUInt32Le(offset).apply { offset += Int.SIZE_BYTES }
    }

    override fun readLong(): Long {
        return array.readLong(offset).apply { offset += Long.SIZE_BYTES }
    }

    override fun readLongLe(): Long {
        return array.readLongLe(offset).apply { offset += Long.SIZE_BYTES }
    }

    override fun readInt16(): Int {
        return array.readInt16(offset).apply { offset += Short.SIZE_BYTES }
    }

    override fun readInt16Le(): Int {
        return array.readInt16Le(offset).apply { offset += Short.SIZE_BYTES }
    }

    override fun readUInt16(): Int {
        return array.readUInt16(offset).apply { offset += Short.SIZE_BYTES }
    }

    override fun readUInt16Le(): Int {
        return array.readUInt16Le(offset).apply { offset += Short.SIZE_BYTES }
    }

    override fun readInt8(): Int {
        return array.readInt8(offset).apply { offset += 1 }
    }

    override fun readUInt8(): Int {
        return array.readUInt8(offset).apply { offset += 1 }
    }

    override fun readString(size: Int, charset: Charset): String {
        return String(array, offset, size, charset).apply { offset += size }
    }

    override fun readBytes(size: Int): ByteArray {
        return array.copyOfRange(offset, offset + size).apply { offset += size }
    }

    /**
     * This may move past the end, and only the next read then fails.
     */
    override fun skip(size: Int) {
        offset += size
    }
}
