/*
 * Holds one media packet (an empty marker, a key or normal video frame, a snapshot, a text overlay
 * or an audio sample) with its payload, codec parameters and display flags. The integer type,
 * drawn from the companion constants, is what the three computed flags read. Equality and hashing
 * look only at type and time, so the payload, size and codec fields never affect them.
 */
package com.pelriza.searchlight.qadp.legacy

import java.util.ArrayList

class RawDataPacket(
    var type: Int = TYPE_EMPTY,
    var time: Long = 0,
    var data: ByteArray? = ByteArray(0),
    var metaData: ByteArray = ByteArray(0),
    var aacCSD: ByteArray = ByteArray(0),
    var canBeDisplayed: Boolean = true,
    var isOnCam: Boolean = false,
    var mountType: Byte? = null,
    val privacyPatches: ArrayList<RawPatch>? = null,
    var isPrivacyPatchPresent: Boolean = false,
    var codecSupported: Boolean = true,
    var dataSize: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var VPS: ByteArray = ByteArray(0),
    var PPS: ByteArray = ByteArray(0),
    var SPS: ByteArray = ByteArray(0),
    var codecType: String = "h264",
    var seqNumber: Int = -1,
    var firstKeyFrame: Boolean = false,
    var sampleRate: Int = -1,
    var channels: Int = -1
) {

    val isKeyFrame: Boolean
        get() = type == TYPE_KEY_FRAME

    val isAudioFrame: Boolean
        get() = type == TYPE_AUDIO

    val isEmpty: Boolean
        get() = type == TYPE_EMPTY

    companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_KEY_FRAME = 1
        const val TYPE_SNAPSHOT = 2
        const val TYPE_NORMAL_FRAME = 3
        const val TYPE_TEXT_OVERLAY = 55
        const val TYPE_TEXT_OVERLAY_PART = 56
        const val TYPE_AUDIO = 40010
        const val TYPE_NO_DATA = 101
    }

    /**
     * Returns false for null or another runtime class. Otherwise it compares only type and time,
     * so two packets with equal timestamps and types match even when their data differs.
     */
    override fun equals(other: Any?): Boolean {

        other?.let {
            if (this === other)
                return true
            else
                if (javaClass != other.javaClass)
                    return false
            val rdp = other as RawDataPacket

            if (type != rdp.type)
                return false
            return if (time != rdp.time) false else true
        } ?: return false
    }

    /**
     * Combines the same two fields that equals compares. For example, type 1 and time 5 give 31 *
     * 1 + 5 = 36.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + time.hashCode()
        return result
    }
}
