package com.pelriza.searchlight.util.bytestream

/**
 * A byte array wrapper that enables appending and consuming bytes.
 */
internal class ResizableByteArray(initialCapacity: Int) {
    var bytes: ByteArray = ByteArray(initialCapacity)
        private set

    var size: Int = 0
        private set

    fun append(data: ByteArray) {
        // Grows only when the data does not fit, so appending an empty array never reallocates.
        if (size + data.size > bytes.size) {
            doResize(size + data.size)
        }
        data.copyInto(bytes, size, 0, data.size)
        size += data.size
    }

    fun reset() {
        size = 0
    }

    fun consume(toOffset: Int) {
        // A toOffset at or past size clears everything and copies nothing.
        if (toOffset >= size) {
            size = 0
        } else {
            // Moves the bytes not yet consumed to the front; the capacity stays the same.
            bytes.copyInto(bytes, 0, toOffset, size)
            size -= toOffset
        }
    }

    private fun doResize(newSize: Int) {
        // Start from at least 1 so doubling can grow an empty buffer
        var length = maxOf(bytes.size, 1)
        while (length < newSize) {
            // Doubling from 4 to hold 9 bytes gives 8 and then 16.
            length *= 2
        }
        val newBytes = ByteArray(length)
        bytes.copyInto(newBytes, 0, 0, size)
        bytes = newBytes
    }
}
