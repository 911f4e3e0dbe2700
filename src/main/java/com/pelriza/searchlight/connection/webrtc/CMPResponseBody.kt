/*
 * Provides an OkHttp ResponseBody that has no content and carries an optional DVR and token for
 * whoever receives it. source() builds a new anonymous BufferedSource on every call. Each of that
 * source's methods returns an empty, zero or false result without touching any state, so reads
 * never advance, never wait and never throw. contentLength() reads through one such source, and
 * later source() calls are unaffected by that. No media type is reported, and close() has nothing
 * to release.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.DVR

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import okio.Options
import okio.Sink
import okio.Timeout

/**
 * The class stores dvr and token as public properties without reading them, so the body's bytes,
 * length and media type never depend on them.
 */
class CMPResponseBody(val dvr: DVR? = null, val token: String? = null) : ResponseBody() {

    /**
     * Null means no Content-Type, so OkHttp's string() falls back to UTF-8; with an empty body the
     * charset makes no difference.
     */
    override fun contentType(): MediaType? {
        return null
    }

    /**
     * source() yields an empty array, so this is always 0.
     */
    override fun contentLength(): Long {
        // Each call builds a fresh source, so measuring the length consumes nothing that a later
        // source() call would need.
        return source().readByteArray().size.toLong()
    }

    /**
     * A new object is returned on every call, so two callers never share a position or a buffer.
     */
    override fun source(): BufferedSource {
        return object : BufferedSource {
            /**
             * Every access goes through buffer(), which allocates a new empty Buffer, so anything
             * written into one access is not visible to the next.
             */
            override val buffer: Buffer
                get() = buffer()

            override fun buffer(): Buffer {
                return Buffer()
            }

            override fun close() {}

            /**
             * Returning the same object works because reads never advance, so a peek and the
             * source always see identical results.
             */
            override fun peek(): BufferedSource {
                return this
            }

            override fun indexOf(b: Byte, fromIndex: Long, toIndex: Long): Long {
                return 0
            }

            override fun read(dst: ByteBuffer): Int {
                return 0
            }

            /**
             * A newly built okio Timeout has no deadline and no timeout set.
             */
            override fun timeout(): Timeout {
                return Timeout()
            }

            /**
             * exhausted() is true, as every read returns zero bytes and the source holds no data.
             */
            override fun exhausted(): Boolean {
                return true
            }

            /**
             * Returns normally for any byteCount, since there is no position to move.
             */
            override fun skip(byteCount: Long) {}

            override fun rangeEquals(offset: Long, bytes: ByteString): Boolean {
                return false
            }

            override fun rangeEquals(offset: Long, bytes: ByteString, bytesOffset: Int, byteCount: Int): Boolean {
                return false
            }

            override fun readString(byteCount: Long, charset: Charset): String {
                return ""
            }

            override fun readString(charset: Charset): String {
                return ""
            }

            override fun readInt(): Int {
                return 0
            }

            override fun readIntLe(): Int {
                return 0
            }

            override fun readLong(): Long {
                return 0
            }

            override fun readLongLe(): Long {
                return 0
            }

            override fun readShort(): Short {
                return 0
            }

            override fun readShortLe(): Short {
                return 0
            }

            override fun readByte(): Byte {
                return 0
            }

            override fun readUtf8(): String {
                return ""
            }

            override fun readUtf8(byteCount: Long): String {
                return ""
            }

            /**
             * Returns null, as there are no lines to read.
             */
            override fun readUtf8Line(): String? {
                return null
            }

            override fun readUtf8LineStrict(): String {
                return ""
            }

            override fun readUtf8LineStrict(limit: Long): String {
                return ""
            }

            override fun readUtf8CodePoint(): Int {
                return 0
            }

            override fun indexOfElement(targetBytes: ByteString): Long {
                return 0
            }

            override fun indexOf(b: Byte): Long {
                return 0
            }

            override fun indexOf(b: Byte, fromIndex: Long): Long {
                return 0
            }

            override fun isOpen(): Boolean {
                return false
            }

            override fun indexOf(bytes: ByteString): Long {
                return 0
            }

            override fun indexOf(bytes: ByteString, fromIndex: Long): Long {
                return 0
            }

            override fun indexOfElement(targetBytes: ByteString, fromIndex: Long): Long {
                return 0
            }


            override fun readByteArray(): ByteArray {
                return ByteArray(0)
            }

            override fun readByteArray(byteCount: Long): ByteArray {
                return ByteArray(0)
            }

            override fun read(sink: ByteArray): Int {
                return 0
            }

            /**
             * Leaves sink unchanged and returns normally, whatever its length.
             */
            override fun readFully(sink: ByteArray) {}

            override fun read(sink: ByteArray, offset: Int, byteCount: Int): Int {
                return 0
            }


            override fun readFully(sink: Buffer, byteCount: Long) {}

            override fun read(sink: Buffer, byteCount: Long): Long {
                return 0
            }

            /**
             * Nothing is written to sink, and the 0 is the count of bytes moved.
             */
            override fun readAll(sink: Sink): Long {
                return 0
            }

            override fun readHexadecimalUnsignedLong(): Long {
                return 0
            }

            override fun readDecimalLong(): Long {
                return 0
            }

            /**
             * ByteString.EMPTY is a shared zero-length instance, so no reads allocate.
             */
            override fun readByteString(): ByteString {
                return ByteString.EMPTY
            }

            override fun readByteString(byteCount: Long): ByteString {
                return ByteString.EMPTY
            }

            override fun select(options: Options): Int {
                return 0
            }

            override fun request(byteCount: Long): Boolean {
                return false
            }

            /**
             * Returns normally for any byteCount.
             */
            override fun require(byteCount: Long) {}

            /**
             * Returns a stream over an empty buffer, so it reads nothing.
             */
            override fun inputStream(): InputStream {
                return Buffer().inputStream()
            }
        }
    }

    /**
     * As const val, these values are inlined into Kotlin callers at compile time, so changing one
     * means those callers must be rebuilt.
     */
    companion object {
        const val CODE_RE_AUTH = 256
        const val CODE_SWITCH_TO_WEBRTC = 257
        const val EMPTY_CODE = 666
    }
}
