/*
 * Represents a parsed QADP frame as a sealed hierarchy, so a when over QadpFrame is exhaustive
 * once Legacy, Media, Unknown and Invalid are handled. Every Media frame exposes a sequence number
 * and two timestamps in microseconds. Video is both Media and Legacy and keeps its payload as a
 * raw packet, while Audio and Text carry their contents as typed fields.
 */
package com.pelriza.searchlight.qadp

import com.pelriza.searchlight.qadp.legacy.RawDataPacket

// Parsed QADP frame

sealed interface QadpFrame {

    sealed interface Legacy : QadpFrame {
        // frame data kept as a raw packet
        val rawDataPacket: RawDataPacket
    }

    sealed interface Media : QadpFrame {
        // common to all media frames
        val sequenceNumber: Int
        val realTimestampMicros: Long
        val timestampMicros: Long

        /**
         * As a data class, its generated equals and hashCode compare data and csd0 by array
         * reference, not by content.
         */
        data class Audio(
            // same as common fields
            override val sequenceNumber: Int,
            override val realTimestampMicros: Long,
            override val timestampMicros: Long,
            // everything else
            val requestId: Int,
            val channels: Int,
            val bitsPerSample: Int,
            val speed: Float,
            val sampleRate: Int,
            val codec: Codec,
            val encoderId: String,
            val data: ByteArray,

            val csd0: ByteArray?,
        ) : Media {

            // Type of codec used to encode audio in this frame
            enum class Codec {
                G711u,
                G711a,
                G726,
                PCM,
                ADPCM,
                AAC,
                GSM_FR
            }
        }

        data class Video(
            override val sequenceNumber: Int,
            override val realTimestampMicros: Long,
            override val timestampMicros: Long,

            override val rawDataPacket: RawDataPacket
        ) : Media, Legacy

        data class Text(
            override val sequenceNumber: Int,
            override val realTimestampMicros: Long,
            override val timestampMicros: Long,

            val sourceId: String,
            val title: String,
            val prefix: String,
            val text: String
        ) : Media
    }

    /**
     * Unknown and Invalid are payload-free singletons, so matching one needs only a type check.
     */
    object Unknown : QadpFrame
    object Invalid : QadpFrame
}
