/*
 * Carries one recorder reply from the connection layer to the grid cell it belongs to.
 */
package com.pelriza.searchlight.relays.events

/**
 * A recorder reply for the cell whose WebRTC channel id matches: the raw bytes and their text.
 * Cells also match on recorderId, which stays empty when the sender does not know it.
 */
class VideoGridEvent(
    val webRTCChannelId: Int,
    val eventType: VideoGridEventType,
    val bytes: ByteArray,
    val stringResponse: String,
    val recorderId: String = ""
) {
    /**
     * Prints only the byte count, so logging an event never dumps the payload or the text reply.
     */
    override fun toString() = "VideoGridEvent $eventType, wChId: $webRTCChannelId, rec: $recorderId, ${bytes.size} bytes"
}
