/*
 * Describes one video stream's encoding (codec, size, bitrate, frame rate, quality) and checks and
 * measures it.
 */
package com.pelriza.searchlight.model.video

import com.pelriza.searchlight.enums.StreamQuality

class VideoDetails (
    var encoderId : String?,
    var id : String,
    var codec : String? = null,
    var codecPrvData : String? = null,
    var profile : String? = null,
    var resolutionHint : Int = -1,
    var estBPS : Long = -1,
    var width : Int = -1,
    var height : Int = -1,
    var fps : Int = -1,
    var streamQuality : StreamQuality? = null,
    var audioChannelId : String? = null,

){
    /**
     * False only when some factor is zero; all default to -1, so an unset stream gives -1 and
     * still passes.
     */
    fun isValid() : Boolean = resolutionHint * width * height != 0

    /**
     * Pixel area, e.g. 1920 × 1080 gives 2073600.
     */
    fun value() : Int = width * height

    val validEncoder : String
        get() {
            // Falls back to the stream id when encoderId is null.
            return encoderId ?: id
        }

    override fun toString(): String {
        return String.format("id: $id, encoderId: $encoderId, codec: $codec, $codecPrvData, profile: $profile, resHint: $resolutionHint, estBPS: $estBPS, w: $width, h: $height, fps: $fps. streamquality: $streamQuality")
    }
}
