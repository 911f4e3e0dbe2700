/*
 * Turns a channel-details or sector-details SOAP XML response into stream requests for one camera.
 * Each prepare method clips the envelope out of the raw text and converts it to JSON with
 * XmlToJson. Gson then maps that JSON to VideoDetails. findMatchingQuality picks the first entry
 * whose resolution hint overlaps the wanted StreamQuality, falling back to the first entry or to
 * encoder "0". The result becomes a video RequestStream, plus an audio one when an audio channel
 * is known. Audio ids found by prepareVideoRequest are persisted per camera through
 * UserPreferencesHelper and read back by prepareVideoSectorRequest, whose parsed sector details
 * are cached in the companion object.
 */
package com.pelriza.searchlight.connection

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.extensions.isNotArray
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.ChannelContent
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.model.video.MediaType
import com.pelriza.searchlight.model.video.RequestStream
import com.pelriza.searchlight.model.video.VideoDetails
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video.AudioOptionsBinder

import fr.arnaudguyon.xmltojsonlib.XmlToJson

import timber.log.Timber

/**
 * context may be null; it is only passed to UserPreferencesHelper when persisting or reading a
 * camera's audio channel.
 */
class ConnectionUtils(val context: Context?) {

    /**
     * The shared field is the sector-details cache used only by prepareVideoSectorRequest. It is
     * filled only while null, so once any array is stored, even an empty one, later calls reuse it
     * whatever channelDetails they receive.
     */
    companion object {
        // Sector details are parsed once and shared between instances
        var videoDetailsArray: Array<VideoDetails>? = null
    }

    /**
     * Parses fresh on every call and never touches the companion cache. Returns the request array
     * together with the MatchingQuality it was built from. When audio is present, the array holds
     * the video stream first and the audio stream second.
     */
    fun prepareVideoRequest(
        channelDetails: String,
        frameType: FrameRequestType? = null,
        videoQuality: StreamQuality,
        cameraDevice: CameraDevice
    ):
            Pair<Array<RequestStream>, MatchingQuality> {

        Timber.tag("WEB_RTC DIRECT").d("Channel details: $channelDetails")
        // Local variable that shadows the companion cache of the same name.
        var videoDetailsArray: Array<VideoDetails>?
        try {
            // substring in the parser throws StringIndexOutOfBoundsException, an
            // IndexOutOfBoundsException, when the envelope markers are missing or out of order. In
            // that case the details end up null, which leads to encoder "0" with no audio.
            videoDetailsArray = parseVideoDetails(channelDetails)
        } catch (e: IllegalStateException) {
            Timber.w(e, "Failed to parse videoDetailsArray")
            videoDetailsArray = null
        } catch (e: JsonSyntaxException) {
            Timber.w(e, "Failed to parse videoDetailsArray")
            videoDetailsArray = null
        } catch (e: IndexOutOfBoundsException) {
            Timber.w(e, "Failed to parse videoDetailsArray")
            videoDetailsArray = null
        }

        Timber.tag("WEB_RTC DIRECT").i("VideoDetailsArray: ${TextTools.gson.toJson(videoDetailsArray)}")

        //Video request
        val matchingQuality: MatchingQuality = when {
            // An explicit frame type always goes through findMatchingQuality, even with null or
            // empty details, where it yields encoder "0". Without one, empty details short-circuit
            // to encoder "0", all frames and no audio.
            frameType != null -> findMatchingQuality(videoDetailsArray, videoQuality, frameType)
            videoDetailsArray.isNullOrEmpty() -> MatchingQuality("0", FrameRequestType.all, null)
            else -> findMatchingQuality(videoDetailsArray, videoQuality, FrameRequestType.all)
        }

        Timber.tag("WEB_RTC DIRECT")
            .i("Requesting final encoder id: ${matchingQuality.encoderId}, frameType: ${matchingQuality.frameType}, audioChannelId: ${matchingQuality.audioChannelId}")

        val requestObjects: Array<RequestStream>
        if (matchingQuality.audioChannelId != null) {
            // An empty id is not persisted, but because it is non-null the audio stream below is
            // still requested with it.
            val audioChannel = matchingQuality.audioChannelId?.takeIf { it.isNotEmpty() }
            audioChannel?.let {
                // The chosen audio channel is saved with its camera so that camera's sector
                // requests, which carry no audio info, can reuse it.
                UserPreferencesHelper.persistAudioChannel(
                    it,
                    context,
                    cameraDevice.channelId
                )
            }
            AudioOptionsBinder.enabled()
            // The audio stream here always asks for encoder "0", whereas the sector variant reuses
            // the matched video encoder id.
            requestObjects = arrayOf(
                RequestStream(
                    cameraDevice.channelId,
                    matchingQuality.encoderId,
                    MediaType.video
                ),
                RequestStream(matchingQuality.audioChannelId.toString(), "0", MediaType.audio)
            )
        } else {
            AudioOptionsBinder.notAvailable()
            requestObjects = arrayOf(
                RequestStream(cameraDevice.channelId, matchingQuality.encoderId, MediaType.video)
            )
        }

        return Pair(requestObjects, matchingQuality)
    }

    /**
     * Same selection as prepareVideoRequest, but from sector details parsed at most once into the
     * companion cache. If parsing throws, the cache stays null and the next call tries again.
     */
    fun prepareVideoSectorRequest(
        channelDetails: String,
        frameType: FrameRequestType? = null,
        videoQuality: StreamQuality,
        cameraDevice: CameraDevice
    ):
            Pair<Array<RequestStream>, MatchingQuality> {
        Timber.tag("WEB_RTC DIRECT").d("Channel details: $channelDetails")
        try {
            // Only the first successful parse is kept; channelDetails of later calls is logged but
            // not parsed.
            if (videoDetailsArray == null) {
                videoDetailsArray = parseVideoSectorDetails(channelDetails)
            }
        } catch (e: IllegalStateException) {
            Timber.w(e, "Failed to parse videoDetailsArray")
        } catch (e: JsonSyntaxException) {
            Timber.w(e, "Failed to parse videoDetailsArray")
        } catch (e: IndexOutOfBoundsException) {
            Timber.w(e, "Failed to parse videoDetailsArray")
        }

        Timber.tag("WEB_RTC DIRECT")
            .i("VideoDetailsArray: ${TextTools.gson.toJson(videoDetailsArray)}")


        //Video Request
        val matchingQuality: MatchingQuality = when {
            frameType != null -> findMatchingQuality(videoDetailsArray, videoQuality, frameType)
            videoDetailsArray.isNullOrEmpty() -> MatchingQuality("0", FrameRequestType.all, null)
            else -> findMatchingQuality(videoDetailsArray, videoQuality, FrameRequestType.all)
        }
        // Sector details carry no audio id, so the channel persisted by prepareVideoRequest for
        // this camera fills it in, if any.
        if (matchingQuality.audioChannelId == null) matchingQuality.audioChannelId =
            UserPreferencesHelper.retrieveAudioChannel(context, cameraDevice.channelId)

        Timber.tag("WEB_RTC DIRECT")
            .i("Requesting final encoder id: ${matchingQuality.encoderId}, frameType: ${matchingQuality.frameType}, audioChannelId: ${matchingQuality.audioChannelId}")

        val requestObjects: Array<RequestStream>
        // Reached with either the parsed id or the one persisted for this camera; the audio
        // request carries the video encoder id.
        if (matchingQuality.audioChannelId != null) {
            AudioOptionsBinder.enabled()
            requestObjects = arrayOf(
                RequestStream(
                    cameraDevice.channelId,
                    matchingQuality.encoderId,
                    MediaType.video
                ),
                RequestStream(
                    matchingQuality.audioChannelId.toString(),
                    matchingQuality.encoderId,
                    MediaType.audio
                )
            )
        } else {
            AudioOptionsBinder.notAvailable()
            requestObjects = arrayOf(
                RequestStream(cameraDevice.channelId, matchingQuality.encoderId, MediaType.video)
            )
        }

        return Pair(requestObjects, matchingQuality)
    }

    /**
     * Empty input gives an empty array. The text is clipped from the first "<s" to just past
     * "</s:Envelope>" (13 characters), so anything around the envelope is dropped before
     * conversion. Stripping "md:" lets the lookups use unprefixed keys such as VideoDetails.
     */
    private fun parseVideoDetails(stringResponse: String): Array<VideoDetails> {
        if (stringResponse.isEmpty()) return arrayOf()

        val firstIndex = stringResponse.indexOf("<s")
        val lastIndex = stringResponse.indexOf("</s:Envelope>") + 13
        val clippedString = stringResponse.substring(firstIndex until lastIndex)
        val json = XmlToJson.Builder(clippedString).build()
            .toJson().toString().replace("md:", "")

        val jsonObject = TextTools.gson.fromJson(json, JsonObject::class.java)
        // Audio detection is a plain text search of the whole JSON for "audio.", not a lookup of a
        // particular field.
        val containsAudio: Boolean = jsonObject.toString().contains("audio.")
        var videoDetailsArray: Array<VideoDetails>
        // getAsJsonArray throws ClassCastException when VideoDetails is a single object rather
        // than an array, which sends control to the object branch below.
        try { // Try to parse as array
            val jsonArray = videoDetailsArray(jsonObject)
            Timber.d("Parsed json object: $jsonObject")
            Timber.i("Contains audio channel? $containsAudio")
            Timber.d("Parsed videoDetails json array: $jsonArray")
            videoDetailsArray = TextTools.gson.fromJson(jsonArray, Array<VideoDetails>::class.java)
        } catch (e: Exception) { // Try to parse as object
            val detailsObject = videoDetailsObject(jsonObject)
            Timber.d("Parsed json object: $jsonObject")
            Timber.d("Parsed videoDetails json object: $detailsObject")
            val videoDetails: VideoDetails = TextTools.gson.fromJson(detailsObject, VideoDetails::class.java)
            videoDetailsArray = arrayOf(videoDetails)
        }

        if (containsAudio) {
            try {
                // assocIds/string may be an array of ids or a single primitive. A primitive such
                // as "x" becomes the text [{"content":"x"}], so both shapes parse as
                // Array<ChannelContent>.
                val contentJson =
                    try { // Try to parse as array
                        assocIdsArray(jsonObject)
                    } catch (e: Exception) { // Try to parse as primitive
                        assocIdsPrimitive(jsonObject)
                    }.let { // Convert primitive data to an array
                        if (it != null && it.isNotArray()) {
                            "[{\"content\":$it}]"
                        } else it
                    }

                Timber.d("Parsed content json array: $contentJson")
                contentJson?.let { content ->
                    val contentArray =
                        TextTools.gson.fromJson(content.toString(), Array<ChannelContent>::class.java)
                    // Every entry gets the same id: the first content containing "audio". If none
                    // does, first throws NoSuchElementException, caught below, and the entries
                    // keep whatever audioChannelId Gson gave them.
                    videoDetailsArray.forEach {
                        it.audioChannelId =
                            contentArray.first { it.content?.contains("audio") == true }.content
                    }
                } ?: Timber.w("Content json was null. Failed to extract it from: $jsonObject")
            } catch (e: Exception) {
                // Audio parsing failures are logged and swallowed, so the video details are still
                // returned.
                Timber.e(e, "Failed to parse Audio Content of ChannelDetails.")
            }
        }
        return videoDetailsArray
    }

    /**
     * These four helpers walk the same envelope path and return null as soon as a level is
     * missing. Gson's getAsJsonArray, getAsJsonObject and getAsJsonPrimitive cast the node and
     * throw ClassCastException when it has the other shape, which drives the array-then-object
     * fallbacks.
     */
    private fun videoDetailsArray(jsonObject: JsonObject?): JsonArray? =
        jsonObject
            ?.getAsJsonObject("s:Envelope")
            ?.getAsJsonObject("s:Body")
            ?.getAsJsonObject("GetChannelDetailsResponse")
            ?.getAsJsonObject("GetChannelDetailsResult")
            ?.getAsJsonObject("video")
            ?.getAsJsonArray("VideoDetails")

    private fun videoDetailsObject(jsonObject: JsonObject?): JsonObject? =
        jsonObject
            ?.getAsJsonObject("s:Envelope")
            ?.getAsJsonObject("s:Body")
            ?.getAsJsonObject("GetChannelDetailsResponse")
            ?.getAsJsonObject("GetChannelDetailsResult")
            ?.getAsJsonObject("video")
            ?.getAsJsonObject("VideoDetails")

    private fun assocIdsArray(jsonObject: JsonObject?): JsonArray? =
        jsonObject
            ?.getAsJsonObject("s:Envelope")
            ?.getAsJsonObject("s:Body")
            ?.getAsJsonObject("GetChannelDetailsResponse")
            ?.getAsJsonObject("GetChannelDetailsResult")
            ?.getAsJsonObject("assocIds")
            ?.getAsJsonArray("string")

    private fun assocIdsPrimitive(jsonObject: JsonObject?): JsonPrimitive? =
        jsonObject
            ?.getAsJsonObject("s:Envelope")
            ?.getAsJsonObject("s:Body")
            ?.getAsJsonObject("GetChannelDetailsResponse")
            ?.getAsJsonObject("GetChannelDetailsResult")
            ?.getAsJsonObject("assocIds")
            ?.getAsJsonPrimitive("string")

    /**
     * Same clipping and prefix stripping as parseVideoDetails. A response whose JSON lacks a
     * "SectorDetails" key gives an empty array rather than an error, and no audio ids are read
     * here.
     */
    private fun parseVideoSectorDetails(stringResponse: String): Array<VideoDetails> {
        if (stringResponse.isEmpty()) {
            Timber.tag("WEB_RTC DIRECT").e("Sector details not found in response.")
            return arrayOf()
        }
        val firstIndex = stringResponse.indexOf("<s")
        val lastIndex = stringResponse.indexOf("</s:Envelope>") + 13
        val clippedString = stringResponse.substring(firstIndex until lastIndex)
        val json =
            XmlToJson.Builder(clippedString).build().toJson().toString().replace("md:", "")
        Timber.tag("WEB_RTC DIRECT").d("Sector Details json: $json")
        if (json.contains("\"SectorDetails\"")) {

            val jsonObject = TextTools.gson.fromJson(json, JsonObject::class.java)
            var videoDetailsArray: Array<VideoDetails>
            // Several SectorDetails arrive as an array; a single one arrives as an object, so the
            // array cast fails and the catch reads it as one element.
            try { // Try to parse as array
                val jsonArray = jsonObject
                    ?.getAsJsonObject("s:Envelope")
                    ?.getAsJsonObject("s:Body")
                    ?.getAsJsonObject("GetChannelSectorDetailsResponse")
                    ?.getAsJsonObject("GetChannelSectorDetailsResult")
                    ?.getAsJsonArray("SectorDetails")
                Timber.d("Parsed json object: $jsonObject")
                Timber.d("Parsed videoDetails json array: $jsonArray")
                videoDetailsArray =
                    TextTools.gson.fromJson(jsonArray, Array<VideoDetails>::class.java)
            } catch (e: Exception) { // Try to parse as object
                val sectorObject =
                    jsonObject
                        ?.getAsJsonObject("s:Envelope")
                        ?.getAsJsonObject("s:Body")
                        ?.getAsJsonObject("GetChannelSectorDetailsResponse")
                        ?.getAsJsonObject("GetChannelSectorDetailsResult")
                        ?.getAsJsonObject("SectorDetails")
                Timber.d("Parsed json object: $jsonObject")
                Timber.d("Parsed videoDetails json array: $sectorObject")
                val videoDetails: VideoDetails = TextTools.gson.fromJson(sectorObject, VideoDetails::class.java)
                videoDetailsArray = arrayOf(videoDetails)
            }

            return videoDetailsArray
        } else {
            Timber.tag("WEB_RTC DIRECT").e("Sector details not found in response.")
            return arrayOf()
        }
    }

    // Finding matching quality video to request
    private fun findMatchingQuality(
        videoDetailsArray: Array<VideoDetails>?,
        videoQuality: StreamQuality,
        frameType: FrameRequestType?
    ): MatchingQuality {

        // Scans the details in order and returns the first whose resolutionHint shares a bit with
        // the quality's hint. For example, a hint of 6 (0b110) against a quality hint of 4 (0b100)
        // ANDs to 4, which is a match; a hint of 1 (0b001) ANDs to 0 and the scan moves on. The
        // three branches differ only in the frame type used when frameType is null.
        if (videoDetailsArray != null) {
            when (videoQuality) {
                StreamQuality.HIGH -> {
                    for (details in videoDetailsArray) {
                        if (details.resolutionHint and videoQuality.resolutionHint != 0) {
                            Timber.d("high")
                            return MatchingQuality(
                                details.validEncoder,
                                frameType ?: FrameRequestType.all,
                                details.audioChannelId
                            )
                        }
                    }
                }
                StreamQuality.MEDIUM -> {
                    for (details in videoDetailsArray) {
                        if (details.resolutionHint and videoQuality.resolutionHint != 0) {
                            Timber.d("medium")
                            return MatchingQuality(
                                details.validEncoder,
                                frameType ?: FrameRequestType.all,
                                details.audioChannelId
                            )
                        }
                    }
                }
                StreamQuality.LOW -> {
                    for (details in videoDetailsArray) {
                        if (details.resolutionHint and videoQuality.resolutionHint != 0) {
                            Timber.d("low")
                            return MatchingQuality(
                                details.validEncoder,
                                frameType ?: FrameRequestType.i_frame,
                                details.audioChannelId
                            )
                        }
                    }
                }
            }
        }

        // Reached when nothing matches or the details are null. It falls back to the first entry,
        // or to encoder "0" with no audio when there is no entry. For example, details [A, B] with
        // no overlapping hint yield A's encoder and audio id.
        val validEncoder =
            if (videoDetailsArray.isNullOrEmpty()) "0" else videoDetailsArray[0].validEncoder
        val audioChannelId =
            if (videoDetailsArray.isNullOrEmpty()) null else videoDetailsArray[0].audioChannelId

        //default
        return when (videoQuality) {
            // In the fallback, a null frameType becomes i_frame for MEDIUM and LOW and all for
            // HIGH, whereas a MEDIUM match defaults to all.
            StreamQuality.MEDIUM -> MatchingQuality(
                validEncoder,
                frameType ?: FrameRequestType.i_frame,
                audioChannelId
            )
            StreamQuality.LOW -> MatchingQuality(
                validEncoder,
                frameType ?: FrameRequestType.i_frame,
                audioChannelId
            )
            else -> MatchingQuality(
                validEncoder,
                frameType ?: FrameRequestType.all,
                audioChannelId
            )
        }
    }

    /**
     * Inner class, so each instance keeps a reference to its ConnectionUtils. audioChannelId is
     * mutable so prepareVideoSectorRequest can fill it from preferences after matching.
     */
    inner class MatchingQuality(
        val encoderId: String,
        val frameType: FrameRequestType,
        var audioChannelId: String?
    )
}
