/*
 * Builds the XML bodies for calls to a SOAP device service at PATH, one data class per operation.
 * Each class keeps its request parameters and exposes the operation name as action. It also
 * exposes soapBody, an element of that name in NAMESPACE whose children are the parameters. The
 * live, archive and modify builders share the companion helpers for the optional audio stream and
 * for choosing data types from the playback rate. FramesType supplies the text of each frameTypes
 * element.
 */
package com.pelriza.searchlight.data.api.recorder.soap

/**
 * Every implementation returns its own ACTION_ constant as action and uses it as both the opening
 * and closing tag name of soapBody.
 */
interface SoapAction {
    val action: String
    val soapBody: String

    data class GetRecordCoverage(
        val channelId: String,
        val encoderId: String,
        val startDate: String,
        val endDate: String,
        val gapAllowed: String,
    ) : SoapAction {
        override val action: String = ACTION_GET_RECORD_COVERAGE

        /**
         * soapBody is a getter, so the string is rebuilt on every access from the current property
         * values. Note that encoderId is written into the sectorId element.
         */
        override val soapBody: String get() = buildString {
            append("<$action xmlns=\"${SoapAction.NAMESPACE}\">")
            append("<channelId>$channelId</channelId>")
            append("<sectorId>$encoderId</sectorId>")
            append("<startTime>$startDate</startTime>")
            append("<endTime>$endDate</endTime>")
            append("<gapAllowed>$gapAllowed</gapAllowed>")
            append("</$action>")
        }
    }

    data class GetChannelDetails(
        val channelId: String
    ): SoapAction {

        override val action: String = ACTION_GET_CHANNEL_DETAILS

        override val soapBody: String get() = buildString {
            append("<$action xmlns=\"${SoapAction.NAMESPACE}\">")
            append("<id>$channelId</id>")
            append("</$action>")
        }

    }

    data class GetChannelSectorDetails(
        val channelId: String
    ) : SoapAction {

        /**
         * The constant's name says SELECTOR, but its value is "GetChannelSectorDetails", matching
         * this class name.
         */
        override val action: String = ACTION_GET_CHANNEL_SELECTOR_DETAILS

        override val soapBody: String get() = buildString {
            append("<$action xmlns=\"$NAMESPACE\">")
            append("<id>$channelId</id>")
            append("</$action>")
        }
    }

    data class CreateLiveRequest(
        val channelId: String,
        val streamFormat: String,
        val encoderId: String,
        val framesType: FramesType,
        val audioChannelId: String
    ): SoapAction {

        override val action: String = ACTION_CREATE_LIVE_REQUEST

        override val soapBody: String get() = buildString {
            append("<$action xmlns=\"$NAMESPACE\">")
            append("<streamFmt>$streamFormat</streamFmt>")
            append("<requestStreams>")
            append("<RequestStream>")
            append("<type>video</type>")
            append("<mediaId>$channelId</mediaId>")
            append("<sourceId>${encoderId}</sourceId>")
            append("</RequestStream>")
            // The audio RequestStream is added only for a non-blank audioChannelId, and its source
            // is always "0" rather than encoderId. With a blank id, requestStreams holds just the
            // video stream.
            append(requestAudioStream(audioChannelId, "0"))
            append("</requestStreams>")
            // A live request always asks for every data type with "*", whereas archive requests
            // derive the value from playbackRate.
            append("<dataTypes>*</dataTypes>")
            append("<frameTypes>${framesType.value}</frameTypes>")
            append("</$action>")
        }
    }

    data class CreateArchiveRequest(
        val channelId: String,
        val streamFormat: String,
        val encoderId: String,
        val framesType: FramesType,
        val audioChannelId: String,
        val date: String,
        val playbackRate: Int
    ): SoapAction {

        override val action: String = ACTION_CREATE_ARCHIVE_REQUEST

        override val soapBody: String get() = buildString {
            append("<$action xmlns=\"${SoapAction.NAMESPACE}\">")
            append("<streamFmt>$streamFormat</streamFmt>")
            append("<requestStreams>")
            append("<RequestStream>")
            append("<type>video</type>")
            append("<mediaId>$channelId</mediaId>")
            append("<sourceId>${encoderId}</sourceId>")
            append("</RequestStream>")
            append(requestAudioStream(audioChannelId, "0"))
            append("</requestStreams>")
            append("<startTime>${date}</startTime>")
            // For example, a playbackRate of 1 writes "*", while 4 or -1 writes "video,text".
            append("<dataTypes>${dataTypes(playbackRate)}</dataTypes>")
            append("<playbackRate>$playbackRate</playbackRate>")
            append("<frameTypes>${framesType.value}</frameTypes>")
            append("<bReleasePoster>true</bReleasePoster>")
            append("</$action>")
        }
    }

    /**
     * Changes the rate and frame selection of a stream already identified by streamUri, so it
     * needs no channel, encoder or start time. It sends the same dataTypes rule and bReleasePoster
     * flag as CreateArchiveRequest.
     */
    data class ModifyArchiveStream(
        val streamUri: String,
        val playbackRate: Int,
        val framesType: FramesType
    ): SoapAction {
        override val action: String = ACTION_MODIFY_ARCHIVE_STREAM

        override val soapBody: String get() = buildString {
            append("<$action xmlns=\"${SoapAction.NAMESPACE}\">")
            append("<streamUri>$streamUri</streamUri>")
            append("<playbackRate>$playbackRate</playbackRate>")
            append("<frameTypes>${framesType.value}</frameTypes>")
            append("<dataTypes>${dataTypes(playbackRate)}</dataTypes>")
            append("<bReleasePoster>true</bReleasePoster>")
            append("</$action>")
        }

    }

    companion object {

        /**
         * PATH, HEADER and SOAP_CONTENT_TYPE are not used by the builders here; they are exposed
         * for whatever sends the bodies.
         */
        const val PATH = "/device_ws"
        const val HEADER = "SOAPAction"
        const val NAMESPACE = "http://pelriza.com/device_ws/"
        const val SOAP_CONTENT_TYPE = "text/xml; charset=utf-8"
        const val ACTION_GET_RECORD_COVERAGE = "GetRecordCoverage"
        const val ACTION_GET_CHANNEL_DETAILS = "GetChannelDetails"
        const val ACTION_CREATE_LIVE_REQUEST = "CreateLiveRequest"
        const val ACTION_CREATE_ARCHIVE_REQUEST = "CreateArchiveRequest"
        const val ACTION_MODIFY_ARCHIVE_STREAM = "ModifyArchiveStream"
        const val ACTION_GET_CHANNEL_SELECTOR_DETAILS = "GetChannelSectorDetails"

        /**
         * The second parameter fills sourceId, and in this element sourceId comes before mediaId,
         * the reverse of the video stream. A blank or whitespace-only audioChannelId yields an
         * empty string, so nothing is appended.
         */
        private fun requestAudioStream(audioChannelId: String, encoderId: String): String {
            return if (audioChannelId.isNotBlank())
                "<RequestStream><type>audio</type><sourceId>${encoderId}</sourceId><mediaId>$audioChannelId</mediaId></RequestStream>"
            else ""
        }

        /**
         * Only a rate of exactly 1 requests all data types; any other value, including 0 or
         * negatives, requests video and text only.
         */
        private fun dataTypes(playbackRate: Int): String {
            return if (playbackRate == 1) "*"
            else "video,text"
        }

    }

    enum class FramesType(val value: String) {
        ALL_FRAMES("all"),
        I_P_FRAMES("i_p_frame"),
        I_FRAMES("i_frame")
    }
}
