/*
 * Holds what a camera offers: its id, its name, and lists of audio and video sources. Each video
 * source is either live, with a codec, or archived, with a name.
 */
package com.pelriza.searchlight.domain.model

data class CameraDetails(
    val cameraId: String,
    val name: String,
    val videoDetails: List<VideoDetails>,
    val audioDetails: List<AudioDetails>
) {
    /**
     * VideoDetails is sealed, so a when over it must handle both Live and Archive.
     */
    sealed interface VideoDetails {
        val encoderId: String
        val streamQuality: Set<StreamQuality>

        data class Live(
            override val encoderId: String,
            override val streamQuality: Set<StreamQuality>,
            val codec: String
        ) : VideoDetails

        data class Archive(
            override val encoderId: String,
            override val streamQuality: Set<StreamQuality>,
            val name: String
        ) : VideoDetails
    }

    data class AudioDetails(val audioChannelId: String)

    companion object {
        private val NoAudioDetails = AudioDetails("")

        fun getNoAudioDetails() = NoAudioDetails
    }
}
