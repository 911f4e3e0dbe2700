/*
 * Turns a channel-sector SOAP reply into archive entries, one for each sector whose id is not
 * blank. A SOAP fault, or a body with no response, becomes an HttpException with status 500.
 * Otherwise each kept sector gets stream qualities based on its position and the number of kept
 * sectors.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.StreamQuality
import retrofit2.HttpException

fun GetChannelSectorDetailsResponse.toDomain(): List<CameraDetails.VideoDetails.Archive> {
    val body = body as CommonBodyResponse<GetChannelSectorDetailsResponse.GetChannelSectorDetailsBody.Response>
    // The fault is checked first, so a body carrying both a fault and a response still fails.
    body.fault?.let { throw HttpException(createHttpErrorResponse(500, "SOAP: $it")) }
    return body.response?.toDomain()
        ?: throw HttpException(createHttpErrorResponse(500, "SOAP: no response"))
}

fun GetChannelSectorDetailsResponse.GetChannelSectorDetailsBody.Response.toDomain(): List<CameraDetails.VideoDetails.Archive> {
    // A null list gives an empty result, and sectors with blank ids are dropped before counting,
    // so index and count refer to the kept list.
    val sectors = (sectors?.filter { !it.id.isNullOrBlank() } ?: emptyList())
    val count = sectors.size
    return sectors.mapIndexed { index, sectorResponse ->
        CameraDetails.VideoDetails.Archive(
            encoderId = sectorResponse.id ?: "",
            streamQuality = getStreamQualities(index = index, count = count),
            name = sectorResponse.name ?: ""
        )
    }
}

// Maps a sector's position to the stream qualities it serves, depending on how many sectors there are.
private fun getStreamQualities(index: Int, count: Int): Set<StreamQuality> {
    // For three sectors the result is HIGH, MEDIUM, LOW. Two sectors get HIGH+MEDIUM then
    // MEDIUM+LOW, one sector gets all three, and any fourth or later sector gets LOW.
    return when (index) {
        0 -> when (count) {
            1 -> setOf(StreamQuality.HIGH, StreamQuality.MEDIUM, StreamQuality.LOW)
            2 -> setOf(StreamQuality.HIGH, StreamQuality.MEDIUM)
            else -> setOf(StreamQuality.HIGH)
        }
        1 -> when (count) {
            2 -> setOf(StreamQuality.MEDIUM, StreamQuality.LOW)
            else -> setOf(StreamQuality.MEDIUM)
        }
        else -> setOf(StreamQuality.LOW)
    }
}
