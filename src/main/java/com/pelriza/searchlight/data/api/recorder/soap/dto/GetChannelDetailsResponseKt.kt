@file:JvmName("GetChannelDetailsResponseKt")

package com.pelriza.searchlight.data.api.recorder.soap.dto

import com.pelriza.searchlight.data.api.recorder.soap.dto.GetChannelDetailsResponse.GetChannelDetailsBody.Response
import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import com.pelriza.searchlight.domain.model.CameraDetails
import retrofit2.HttpException

private const val ACTION = "GetChannelDetails"
private const val RESPONSE = "${ACTION}Response"
private const val RESULT = "${ACTION}Result"

fun GetChannelDetailsResponse.toDomain(
    archiveVideoDetails: List<CameraDetails.VideoDetails.Archive>
): CameraDetails {
    val responseBody = body as CommonBodyResponse<*>
    // The let block always throws, so the run branch executes only when fault is null.
    responseBody.fault?.let {
        val responseBody = "SOAP: $it"
        throw HttpException(createHttpErrorResponse(500, responseBody))
    } ?: run {
        return (responseBody.response as Response?)
            ?.toDomain(archiveVideoDetails = archiveVideoDetails)
            ?: throw HttpException(createHttpErrorResponse(500, "SOAP: no response"))
    }
}

fun Response.toDomain(
    archiveVideoDetails: List<CameraDetails.VideoDetails.Archive>
): CameraDetails {
    val id = this.id ?: ""
    // Newlines are removed after trimming, so a name made of a space, "Cam", a newline, "1" and a
    // space becomes "Cam1".
    val name = this.name?.trim()?.replace("\n", "") ?: ""
    val liveVideoDetails = this.videoDetails?.mapNotNull { it.toDomain() } ?: emptyList()
    // Live entries come first, followed by the caller's archive entries.
    val videoDetails = liveVideoDetails + archiveVideoDetails
    val audioDetails = this.assocIds?.toDomain() ?: emptyList()

    return CameraDetails(
        cameraId = id,
        name = name,
        videoDetails = videoDetails,
        audioDetails = audioDetails
    )
}

private fun AssocIdsResponse.toDomain(): List<CameraDetails.AudioDetails> {
    // Only trimmed ids starting with audio.channel are kept, so "audio.channel.2 " and "video.1"
    // yield one entry with id audio.channel.2; a null list gives an empty result.
    return this.list
        ?.map { it.trim() }
        ?.filter { it.startsWith("audio.channel") }
        ?.map {
            CameraDetails.AudioDetails(
                audioChannelId = it
            )
        } ?: emptyList()
}
