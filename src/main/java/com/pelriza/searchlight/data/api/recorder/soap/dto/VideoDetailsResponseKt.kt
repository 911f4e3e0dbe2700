/*
 * Converts a parsed VideoDetailsResponse into a live CameraDetails.VideoDetails, decoding the
 * resolution hint bit mask into a set of stream qualities.
 */
@file:JvmName("VideoDetailsResponseKt")

package com.pelriza.searchlight.data.api.recorder.soap.dto

import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.StreamQuality

fun VideoDetailsResponse.toDomain(): CameraDetails.VideoDetails? {
    // A response with no encoder id converts to null rather than to a partial object.
    val encoderId = encoderId ?: return null
    return CameraDetails.VideoDetails.Live(
        encoderId = encoderId,
        streamQuality = toDomainStreamQuality(resolutionHint ?: -1),
        codec = codec ?: ""
    )
}

// The flags are a bit mask: 1 = low, 2 = medium, 4 = high
private fun toDomainStreamQuality(streamQualityFlags: Int): Set<StreamQuality> {
    val set = mutableSetOf<StreamQuality>()

    // Each bit is tested on its own, so flags combine: a hint of 5 gives LOW and HIGH, 0 gives an
    // empty set, and higher bits are ignored.
    if (streamQualityFlags and 0x01 != 0) {
        set.add(StreamQuality.LOW)
    }

    if (streamQualityFlags and 0x02 != 0) {
        set.add(StreamQuality.MEDIUM)
    }

    if (streamQualityFlags and 0x04 != 0) {
        set.add(StreamQuality.HIGH)
    }

    return set
}
