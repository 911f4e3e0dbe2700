/*
 * Turns replies from a recorder's WebRTC control channel into follow-up requests and UI events,
 * and reassembles incoming video bytes into frames. Each reply handler takes the raw packet (a
 * 12-byte header whose fifth byte is the channel) plus its text, then either posts a
 * VideoGridEvent to VideoGridEventBus or builds a request with WebRTCRequestTemplates and posts a
 * WebRTCEvent to WebRTCEventBus. The usual chain is session authorized, channel details, live or
 * archive request (archive first checks record coverage), then peer stream. Frame parsing shares
 * the chunks buffer across calls, so packets of one stream must reach parseFrame in arrival order.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context
import com.google.gson.JsonObject
import com.pelriza.searchlight.connection.ConnectionUtils
import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.WebRTCEvent
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.DateTools
import com.pelriza.searchlight.utils.TextTools
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import timber.log.Timber

/**
 * Bound to one recorder; recorderId tags every event it posts, except requestLive, which uses the
 * DVR's id. context may be null, which disables the archive requests and falls back to a null
 * context for preference lookups.
 */
class WebRTCResponseHandler(private val context: Context?, val recorderId: String) {

    /**
     * Bytes carried from one parseFrame call to the next: either a whole packet that had no frame
     * header, or the tail that begins the next frame. peerStream and
     * onCreateArchiveRequestResponse empty it so a new stream starts clean.
     */
    private val chunks = ArrayList<Byte>()
    /**
     * Last PEER_STREAM event built by peerStream; it is only assigned here, and reading it before
     * the first peerStream call throws UninitializedPropertyAccessException.
     */
    private lateinit var peerStreamEvent: WebRTCEvent

    // channel id is carried in the fifth byte of the raw header
    private fun getChannelId(bytes: ByteArray) = bytes[4].toInt() and 0xff

    /**
     * Stores the video session id from the authorization reply, then asks the grid to fetch
     * channel details. Persisting happens before posting, so getChannelDetails can read the id
     * back from preferences.
     */
    fun onSessionAuthorized(csqResponseBytes: ByteArray, stringResponse: String, cameraDevice: CameraDevice?) {
        Timber.tag("WEB_RTC").d("onSessionAuthorized - camera\n$cameraDevice")

        val videoGridEvent = VideoGridEvent(getChannelId(csqResponseBytes), VideoGridEventType.BROADCAST_GET_CHANNEL_DETAILS, csqResponseBytes, stringResponse, recorderId)

        Timber.tag("WEB_RTC").d("onSessionAuthorized - sending event\n$videoGridEvent")

        // 10 is the length of "sessionId=", so the start index lands on the first character of the
        // value. For "sessionId=ab12; path=/" the tag is at 0, the start is 10 and "; path" is at
        // 14, giving "ab12". If "; path" is absent, the end index is -1 and substring throws.
        val sessionETtagIndex   = 10
        val sessionIDTagIndex   = stringResponse.indexOf("sessionId=") + sessionETtagIndex
        val endOfSessionIDIndex = stringResponse.indexOf("; path")
        val videoSessionID      = stringResponse.substring(sessionIDTagIndex, endOfSessionIDIndex)

        UserPreferencesHelper.persistVideoSessionID(videoSessionID, recorderId, context)

        VideoGridEventBus.BUS.onNext(videoGridEvent)
    }

    /**
     * Reads the session id stored by onSessionAuthorized and, when the camera belongs to this
     * recorder, posts a channel-details request. A null camera never matches the non-null
     * recorderId, so it takes the skip branch.
     */
    fun getChannelDetails(getChannelDetailsResponseBytes: ByteArray, stringResponse: String, cameraDevice: CameraDevice?) {

        val webRTCChannelId = getChannelId(getChannelDetailsResponseBytes)

        val videoSessionID = UserPreferencesHelper.retrieveVideoSessionID(context, recorderId)

        if(videoSessionID == null) {
            // no stored video session
            return
        }

        // channel details are requested only for cameras of this recorder
        if (cameraDevice?.dvr?.id == recorderId) {
            Timber.tag("WEB_RTC").i("getChannelDetails (recorder $recorderId) for cam:\n$cameraDevice\nvideoSessionID: $videoSessionID")
            Timber.tag("WEB_RTC").d("Retrieved WebRTC video session id: $videoSessionID")
            // The camera is given the session id here because the later live, archive and coverage
            // requests read it from camera.videoSessionId.
            cameraDevice?.videoSessionId = videoSessionID
            WebRTCEventBus.BUS.onNext(webRTCEvent(cameraDevice, videoSessionID, webRTCChannelId))
        } else {
            Timber.tag("WEB_RTC").i("getChannelDetails skipped!\n(recorder $recorderId) for cam:\n$cameraDevice\nvideoSessionID: $videoSessionID")
        }
    }

    /**
     * Builds the GET_CHANNEL_DETAILS event for both modes. A camera without archiveDate gets the
     * live details request and falls back to the given channel id and an empty channel string.
     * Otherwise it gets the sector details request, and a non-null archiveDate lets the compiler
     * treat cameraDevice as non-null.
     */
    fun webRTCEvent(cameraDevice: CameraDevice?, videoSessionID: String, webRTCChannelId: Int): WebRTCEvent {

        val dvr = getDVR(cameraDevice)
        return if (cameraDevice?.archiveDate == null) {

            val type = WebRTCEventType.GET_CHANNEL_DETAILS
            val bodies = arrayOf(WebRTCRequestTemplates.createWebRTCGetChannelDetailsRequest(videoSessionID, dvr, cameraDevice?.channelId
                    ?: ""))
            val channel = cameraDevice?.webRTCChannelId
                    ?: webRTCChannelId
            // This local recorderId comes from the DVR and shadows the class property inside this
            // branch.
            val recorderId = dvr.id.toString()
            WebRTCEvent(type, bodies, channel, cameraDevice, recorderId)
        } else {
            val type = WebRTCEventType.GET_CHANNEL_DETAILS
            val bodies = arrayOf(WebRTCRequestTemplates.createWebRTCGetChannelSectorDetailsRequest(videoSessionID, dvr, cameraDevice.channelId))
            val channel = cameraDevice.webRTCChannelId
            val recorderId = dvr.id.toString()
            WebRTCEvent(type, bodies, channel, cameraDevice, recorderId)
        }
    }


    /**
     * Whatever the camera mode, the reply is forwarded to the grid as CREATE_LIVE_REQUEST. The
     * grid is then expected to call createStreamRequest, which makes the live or archive choice.
     */
    fun onGetChannelDetailsResponse(getChannelDetailsResponseBytes: ByteArray,
                                    stringResponse: String,
                                    cameraDevice: CameraDevice?,
                                    playbackRate: Int) {

        Timber.tag("WEB_RTC").d("onGetChannelDetailsResponse: $recorderId, ${cameraDevice?.cameraLabel} $stringResponse")
        val channelId = getChannelId(getChannelDetailsResponseBytes)
        VideoGridEventBus.BUS.onNext(VideoGridEvent(channelId, VideoGridEventType.CREATE_LIVE_REQUEST, getChannelDetailsResponseBytes, stringResponse, recorderId))
    }


    /**
     * Chooses the stream path by the camera's archiveDate: a set date starts the record-coverage
     * check, no date goes straight to a live request. With a null camera, neither branch sends
     * anything.
     */
    fun createStreamRequest(getChannelDetailsResponseBytes: ByteArray, stringResponse: String, cameraDevice: CameraDevice?, playbackRate: Int, mode: Int, videoSessionID: String) {
        val archiveTime = cameraDevice?.archiveDate
        if (archiveTime != null) {
            cameraDevice?.let {
                requestArchiveCoverage(it, getChannelDetailsResponseBytes, archiveTime, stringResponse)
            }
        } else {
            cameraDevice?.let {
                requestLive(it, stringResponse, getChannelDetailsResponseBytes, mode)
            }
        }

    }

    /**
     * Asks the recorder which records exist in a 30-second window starting at the archive date
     * (30000 ms is added for the end). Its reply goes to onCreateGetRecordCoverageResponse, which
     * decides whether the archive stream is requested.
     */
    private fun requestArchiveCoverage(camera: CameraDevice, getChannelDetailsResponseBytes: ByteArray, date: Date, stringResponse: String) {
        val webRTCConnectionHelper = ConnectionUtils(context)

        val matchingQuality = webRTCConnectionHelper.prepareVideoSectorRequest(stringResponse, FrameRequestType.all, StreamQuality.MEDIUM, camera)

        // Both formatted dates are null when context is null. The non-null assertions below are
        // only reached inside the context check.
        val formattedDate = context?.let { adjustDate(date, it, camera) }

        val endDate = Date(date.time + 30000L)

        val formattedEndDate = context?.let { adjustDate(endDate, it, camera) }

        Timber.d("Formatted date to be sent webrtc: %s", formattedDate)
        Timber.d("Formatted date to be sent:webrtc %s", formattedEndDate)
        if (context != null) {
            WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.CREATE_RECORD_COVERAGE_REQUEST,
                    arrayOf(WebRTCRequestTemplates.createWebRTCGetChannelSectorDetailsAvailabilityRequest(
                            camera.videoSessionId, camera.dvr
                            ?: UserPreferencesHelper.retrieveGlobalDVR(context), camera.channelId,
                            matchingQuality.second?.encoderId.toString(), formattedDate!!, formattedEndDate!!)), getChannelId(getChannelDetailsResponseBytes), camera, recorderId))
        } else {
            Timber.tag("WEB_RTC").d("Context was null, archive request event not launched!")
        }
    }

    /**
     * Negative playback rates ask for i_frame only, so rewinding plays key frames; zero and
     * positive rates ask for all frames.
     */
    private fun adjustFramesToPlaybackRate(playbackRate: Int): FrameRequestType {
        return if (playbackRate < 0) {
            FrameRequestType.i_frame
        } else {
            FrameRequestType.all
        }
    }

    /**
     * Transaction-video cameras get the unbiased archive format, which needs no DVR. Other cameras
     * are formatted against their own DVR, or the globally stored one when the camera has none.
     */
    private fun adjustDate(date: Date, context: Context, cameraDevice: CameraDevice?): String = if (cameraDevice?.archiveTransactionVideo == true) {
        Timber.tag("WEB_RTC").d("Adjusted date: $date")
        val formattedDate = DateTools().formatTimeArchiveUnbiased(date)
        Timber.d("Transaction date: $formattedDate")
        formattedDate
    } else {
        Timber.tag("WEB_RTC").d("Adjusted date: $date")
        val formattedDate = DateTools().formatTimeArchive(date, cameraDevice?.dvr
                ?: UserPreferencesHelper.retrieveGlobalDVR(context), context)
        formattedDate
    }

    /**
     * Mode 1 forces MEDIUM quality and the camera's default frame type. Any other mode uses the
     * quality stored for this channel and passes a null frame type, leaving the choice to
     * prepareVideoRequest.
     */
    private fun requestLive(camera: CameraDevice, videoDetailsJsonString: String, getChannelDetailsResponseBytes: ByteArray, mode: Int) {

        val streamQuality = if (mode == 1) {
            StreamQuality.MEDIUM
        } else {
            UserPreferencesHelper.retrieveCurrentStreamQuality(camera.channelId, context)
        }
        val frameRequestType = if (mode == 1) camera.defaultFrameRequestType else null


        val webRTCConnectionHelper = ConnectionUtils(context)
        // The second element of the returned pair supplies the encoder, frame type and audio
        // channel for the request. Its non-null access here contrasts with the nullable access in
        // requestArchive.
        val matchingQuality = webRTCConnectionHelper.prepareVideoRequest(videoDetailsJsonString, frameRequestType, streamQuality, camera)

        val dvr = getDVR(camera)
        Timber.tag("WEB_RTC").d(String.format("Live Request for dvr id: ${dvr.id}\n"))

        WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.CREATE_LIVE_REQUEST,
        arrayOf(WebRTCRequestTemplates.createWebRTCCreateLiveRequest(camera.videoSessionId, camera.dvr
                ?: UserPreferencesHelper.retrieveGlobalDVR(context), "qadp:text", camera.channelId,
                matchingQuality.second.encoderId, matchingQuality.second.frameType.name,
                matchingQuality.second.audioChannelId, context)), getChannelId(getChannelDetailsResponseBytes), camera, dvr.id))
    }

    /**
     * Sends the archive stream request once coverage is confirmed. It does nothing unless both
     * camera and context are present. camera.archiveDate must be non-null by then, or the
     * assertion throws, and the playback rate picks the frame type and is sent as text.
     */
    fun requestArchive(camera: CameraDevice?, stringResponse: String, playbackRate: Int, getChannelDetailsResponseBytes: ByteArray) {

        val matchingQuality = if (camera != null) {
            val webRTCConnectionHelper = ConnectionUtils(context)
            webRTCConnectionHelper.prepareVideoSectorRequest(stringResponse, FrameRequestType.all, StreamQuality.MEDIUM, camera)
        } else {
            null
        }

        if (camera != null && context != null) {
            WebRTCEventBus.BUS.onNext(WebRTCEvent(WebRTCEventType.CREATE_ARCHIVE_REQUEST,
                    arrayOf(WebRTCRequestTemplates.createWebRTCCreateArchiveRequest(camera.videoSessionId, camera.dvr
                            ?: UserPreferencesHelper.retrieveGlobalDVR(context), "qadp:noskip,text", camera.channelId,
                            matchingQuality?.second?.encoderId.toString(), adjustFramesToPlaybackRate(playbackRate).name,
                            adjustDate(camera.archiveDate!!, context, camera), playbackRate.toString(), matchingQuality?.second?.audioChannelId, context)), getChannelId(getChannelDetailsResponseBytes), camera, recorderId))
        }
    }

    /**
     * Forwards the live-request reply to the grid as PEER_STREAM. The grid then calls peerStream
     * with the same bytes and text.
     */
    fun onCreateLiveRequestResponse(createLiveStreamResponseBytes: ByteArray, stringResponse: String, cameraDevice: CameraDevice?) {
        Timber.tag("WEB_RTC").d("onCreateLiveRequestResponse: $recorderId, ${cameraDevice?.cameraLabel}")
        VideoGridEventBus.BUS.onNext(VideoGridEvent(getChannelId(createLiveStreamResponseBytes), VideoGridEventType.PEER_STREAM, createLiveStreamResponseBytes, stringResponse, recorderId))
    }

    /**
     * Pulls the stream address out of a live or archive creation reply and sends the peer-stream
     * request for it. Any text without "CreateLiveRequestResponse" is parsed as an archive reply.
     */
    fun peerStream(csqResponseBytes: ByteArray, stringResponse: String, cameraDevice: CameraDevice?): String {
        var streamAddress = ""
        val dvr = getDVR(cameraDevice)

        if (stringResponse.contains("CreateLiveRequestResponse")) {
            // Retrieving video stream connection properties to initiate
            val streamUrlStartIndex = stringResponse.indexOf("<s")
            val streamUrlEndIndex = stringResponse.indexOf("</s:Envelope>") + 13
            val xmlPretty = stringResponse.substring(streamUrlStartIndex, streamUrlEndIndex)

            val obj = XmlToJson.Builder(xmlPretty).build()
            // Removing the "md:" prefixes lets the response keys below be looked up by their plain
            // names.
            val json = obj.toJson().toString().replace("md:", "")


            val gson = TextTools.gson
            val body = gson.fromJson(json, JsonObject::class.java)
            val answerBody = body?.getAsJsonObject("s:Envelope")?.getAsJsonObject("s:Body")
            val responseBody = answerBody?.getAsJsonObject("CreateLiveRequestResponse")
            val liveResult = responseBody?.getAsJsonPrimitive("CreateLiveRequestResult")
            // A missing result leaves liveResult null, and Kotlin's toString on a null receiver
            // yields "null". A present string primitive is rendered as JSON text, quotes included.
            streamAddress = liveResult.toString()
            cameraDevice?.streamAddress = streamAddress
            Timber.tag("WEB_RTC").d("Live stream is: $liveResult ${dvr.id}")

        } else {


            val streamUrlStartIndex = stringResponse.indexOf("<s")
            val streamUrlEndIndex = stringResponse.indexOf("</s:Envelope>") + 13
            val xmlPretty = stringResponse.substring(streamUrlStartIndex, streamUrlEndIndex)

            val obj = XmlToJson.Builder(xmlPretty).build()
            val json = obj.toJson().toString().replace("md:", "")


            val gson = TextTools.gson
            val body = gson.fromJson(json, JsonObject::class.java)
            val answerBody = body?.getAsJsonObject("s:Envelope")?.getAsJsonObject("s:Body")
            val responseBody = answerBody?.getAsJsonObject("CreateArchiveRequestResponse")
            val archiveResult = responseBody?.getAsJsonPrimitive("CreateArchiveRequestResult")
            streamAddress = archiveResult.toString()
            cameraDevice?.streamAddress = streamAddress
            Timber.tag("WEB_RTC").d("Archive stream is: $archiveResult dvr: $dvr")
        }

        peerStreamEvent = WebRTCEvent(
                WebRTCEventType.PEER_STREAM,
                arrayOf(WebRTCRequestTemplates.createWebRTCPeerStreamRequest(streamAddress.toString(), dvr)),
                getChannelId(csqResponseBytes),
                cameraDevice,
                recorderId
        )

        WebRTCEventBus.BUS.onNext(peerStreamEvent)
        // The frame buffer is emptied so bytes left from an earlier stream cannot be joined to the
        // new one.
        chunks.clear()
        return streamAddress
    }

    /**
     * A "ticks" element anywhere in the coverage reply counts as recorded video and leads to the
     * archive request. Without it, the grid gets GET_RECORD_COVERAGE_ERROR carrying the reply.
     */
    fun onCreateGetRecordCoverageResponse(bytes: ByteArray, stringResponse: String, playbackRate: Int, camera: CameraDevice?) {
        if (checkIfTicksIsPresentInResponse(stringResponse)) {
            requestArchive(camera, stringResponse, playbackRate, bytes)
        } else {
            VideoGridEventBus.BUS.onNext(VideoGridEvent(getChannelId(bytes), VideoGridEventType.GET_RECORD_COVERAGE_ERROR, bytes, stringResponse, recorderId))
        }
    }


    fun onCreateArchiveRequestResponse(createArchiveStreamResponseBytes: ByteArray, stringResponse: String, cameraDevice: CameraDevice?) {
        Timber.tag("WEB_RTC").d("onCreateArchiveRequestResponse: $recorderId, ${cameraDevice?.cameraLabel}")
        VideoGridEventBus.BUS.onNext(VideoGridEvent(getChannelId(createArchiveStreamResponseBytes), VideoGridEventType.PEER_STREAM, createArchiveStreamResponseBytes, stringResponse, recorderId))
        chunks.clear()
    }


    /**
     * Walks the reply with a namespace-aware pull parser and returns true at the first event whose
     * local name is "ticks". Any XmlPullParserException, such as malformed XML, is printed and
     * counts as false.
     */
    private fun checkIfTicksIsPresentInResponse(stringResponse: String): Boolean {
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            // Drops everything before the first '<', so a non-XML prefix does not break the
            // parser. If there is no '<', the whole text goes to the parser.
            val dataIn: String = stringResponse.removeRange(0, stringResponse.indexOf('<').coerceAtLeast(0)).toString()
            val parser = factory.newPullParser()
            val inputStream = ByteArrayInputStream(dataIn.toByteArray(Charsets.UTF_8))
            parser.setInput(inputStream, "utf-8")

            var eventType = parser.next()
            // The first next() has already moved past START_DOCUMENT, so the loop runs until
            // END_DOCUMENT. Both start and end tags report a name, while text events report null
            // and match nothing.
            while (eventType != XmlPullParser.START_DOCUMENT && eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.name) {

                    "ticks" -> {
                        return true
                    }
                }
                eventType = parser.next()
            }


        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Only logs the reply; no event is posted.
     */
    fun onModifyArchiveRequestResponse(modifyArchiveResponseBytes: ByteArray, stringResponse: String) {
        Timber.d("onModifyArchiveRequestResponse: got bytes: ${modifyArchiveResponseBytes.contentToString()}")
        Timber.d("onModifyArchiveRequestResponse: bytes to string: $stringResponse")

    }

    /**
     * Stores the PTZ control token from the take-control reply and tells the stream controls to
     * show PTZ.
     */
    fun onPTZTakeControlResponse(takeControlResponseBytes: ByteArray, stringResponse: String, contract: WebRTCConnectionHelperContract?) {
        Timber.tag("WEB_RTC").d("onPTZTakeControlResponse size: ${takeControlResponseBytes.contentToString()}\n$stringResponse")


        // Retrieving control ID
        val streamUrlStartIndex = stringResponse.indexOf("<s")
        val streamUrlEndIndex = stringResponse.indexOf("</s:Envelope>") + 13
        val xmlPretty = stringResponse.substring(streamUrlStartIndex, streamUrlEndIndex)

        val obj = XmlToJson.Builder(xmlPretty).build()
        val json = obj.toJson().toString().replace("md:", "")


        val gson = TextTools.gson
        val body = gson.fromJson(json, JsonObject::class.java)
        val answerBody = body?.getAsJsonObject("s:Envelope")?.getAsJsonObject("s:Body")
        val responseBody = answerBody?.getAsJsonObject("PTZTakeControlResponse")
        val controlId = responseBody?.getAsJsonPrimitive("PTZTakeControlResult")
        Timber.d("ControlId is: $controlId")
        // toString on a Gson string primitive keeps its quote marks, so they are removed before
        // the token is stored.
        UserPreferencesHelper.persistPTZControlToken(controlId.toString().replace("\"", ""), context)
        StreamControlEventBus.instance.onNext(Pair("PTZ_SHOW", StreamControlEvent.PTZ_SHOW))
    }

    /**
     * Overwrites the stored PTZ token with an empty string and tells the stream controls to hide
     * PTZ. Nothing from the reply is read.
     */
    fun onPTZReleaseControlResponse(releaseControlResponseBytes: ByteArray, stringResponse: String, contract: WebRTCConnectionHelperContract?) {
        Timber.tag("WEB_RTC").d("onPTZReleaseControlResponse: ${releaseControlResponseBytes.contentToString()}\n$$stringResponse")
        UserPreferencesHelper.persistPTZControlToken("", context)
        StreamControlEventBus.instance.onNext(Pair("PTZ_HIDE", StreamControlEvent.PTZ_HIDE))
    }

    fun onPTZMoveResponse(ptzMoveResponseBytes: ByteArray, stringResponse: String) {
        Timber.tag("WEB_RTC").d("onPTZMoveResponse: ${ptzMoveResponseBytes.contentToString()}\n$stringResponse")
    }

    /**
     * Passes a raw frame packet to the grid unparsed, with an empty text body. The recorderId
     * parameter shadows the class property, so the caller's id is used.
     */
    fun onFrame(bytes: ByteArray, recorderId: String) {
        VideoGridEventBus.BUS.onNext(VideoGridEvent(getChannelId(bytes), VideoGridEventType.ON_FRAME, bytes, "", recorderId))
    }

    /**
     * Reassembles one packet into complete frames and emits them on frameRelay. The packet body is
     * scanned for HEADER_BYTES. Bytes before the first header complete the frame held in chunks,
     * and bytes from the last header on are kept in chunks for the next call. Whole frames between
     * headers are emitted on their own.
     */
    fun parseFrame(bytes: ByteArray, frameRelay: PublishSubject<ByteArray>?, webRTCChannelId: Int, channelId: String) {
        // removing 12 bytes of custom header
        val fixedBytes: ByteArray = removeHeader(bytes)


        // First and last header positions are -1 when the body holds no header. Then splitFrame
        // returns two empty arrays and only the buffered bytes decide what happens.
        val firstHeaderPos = Collections.indexOfSubList(fixedBytes.asList(), WebRTCConnectionHelper.HEADER_BYTES.asList())
        val lastHeaderPos = Collections.lastIndexOfSubList(fixedBytes.asList(), WebRTCConnectionHelper.HEADER_BYTES.asList())
        val subFrames = getFramesOuttaFrame(fixedBytes)

        // The returned list may be chunks itself, so adding frameBytes to it also grows chunks.
        val finalByteArray = wrapBytes(fixedBytes, firstHeaderPos)

        // splitting final array into final frame and beginning of next one
        val (frameBytes, beginningOfTheNextFrame) = splitFrame(firstHeaderPos, lastHeaderPos, fixedBytes)


        // Example: chunks holds 100 bytes and the body has a header at 40 and its last header at
        // 300. The 40 leading bytes join the 100 to make a 140-byte frame, and the bytes from 300
        // to the end start the next frame.
        finalByteArray.addAll(frameBytes.toMutableList())



        if (finalByteArray.isNotEmpty()) {
            try {
                // The list is copied into an array before chunks.clear(), which matters because
                // finalByteArray can be the same list as chunks.
                frameRelay?.onNext(finalByteArray.toByteArray())

                chunks.clear()
                if (beginningOfTheNextFrame.isEmpty()) {
                    // With no trailing header piece, the whole body is buffered instead.
                    chunks.addAll(fixedBytes.toMutableList())
                } else {
                    chunks.addAll(beginningOfTheNextFrame.toMutableList())
                }

                // only the middle sub frames are complete and sent on
                subFrames.forEachIndexed { index, bytes ->
                    if (index != 0 && index != subFrames.size-1) {
                        frameRelay?.onNext(bytes)
                    }
                }

            } catch (exception: Exception) {
                Timber.w(exception, "Failed to parse packet!")
            }
        }
    }

    /**
     * Chooses the bytes that precede this packet's leading piece. With no header, the packet is
     * appended to chunks and nothing is emitted. With a header and an empty buffer, the packet is
     * buffered and the buffer is returned, except when the header sits at index 0 of an 8080-byte
     * packet, where an empty list is returned. With a non-empty buffer, the buffer is returned
     * unchanged.
     */
    private fun wrapBytes(newBytes: ByteArray, headerStartPos: Int): ArrayList<Byte> {
        return when {
            headerStartPos > -1 -> {

                when {
                    chunks.isEmpty() -> {
                        chunks.addAll(newBytes.toList())
                        if (headerStartPos == 0 && newBytes.size == 8080) {
                            ArrayList()
                        } else {

                            chunks
                        }
                    }

                    else -> chunks
                }
            }
            else -> {
                // Stashing received bytes, there is no header inside
                chunks.addAll(newBytes.toList())
                ArrayList()
            }
        }
    }


    /**
     * Collects header occurrences by searching ever shorter copies of the array. Callers use only
     * the number of entries, not the offsets. When the target is absent, the first search gives
     * -1, the loop never runs and the list is empty.
     */
    private fun getPositionsOfHeader(bytes: ByteArray, target: ByteArray = WebRTCConnectionHelper.NALU_BYTES): List<Int> {
        var headerPosition = Collections.indexOfSubList(bytes.asList(), target.asList())
        val positions = mutableListOf<Int>()

        if (headerPosition >= 0) {
            positions.add(headerPosition)
        }

        if ((headerPosition + target.size) < bytes.size) {
            var newBytes = bytes.copyOfRange(headerPosition + target.size, bytes.size)

            while (headerPosition != -1) {
                headerPosition = Collections.indexOfSubList(newBytes.asList(), target.asList())
                if (headerPosition >= 0) {
                    positions.add(positions.last() + headerPosition)
                    newBytes = newBytes.copyOfRange(target.size + headerPosition, newBytes.size)
                }
            }
        }

        return positions
    }


    /**
     * Despite the name, returns the index of the first occurrence of target, or -1.
     */
    private fun containsHeader(bytes: ByteArray, target: ByteArray = WebRTCConnectionHelper.NALU_BYTES) = Collections.indexOfSubList(bytes.asList(), target.asList())

    /**
     * Returns the index of the first HEADER_BYTES occurrence, or -1.
     */
    fun containsH264Header(bytes: ByteArray) = Collections.indexOfSubList(bytes.asList(), WebRTCConnectionHelper.HEADER_BYTES.asList())

    /**
     * Cuts the array at successive headers, once for each counted header, then appends the piece
     * from the last header to the end. After the first cut the remainder starts with a header, so
     * the search skips 4 bytes and adds them back, which finds the next header instead of the same
     * one.
     */
    private fun splitFrame(bytes: ByteArray, positionsOfHeaders: List<Int>): ArrayList<ByteArray> {

        var bytesDuplicate = bytes
        val frames = ArrayList<ByteArray>()
        (0 until positionsOfHeaders.size).forEach { index: Int ->
            val position = if (index == 0) {
                containsH264Header(bytesDuplicate)
            } else {

                val shortedBytes = bytesDuplicate.copyOfRange(4, bytesDuplicate.size)
                containsH264Header(shortedBytes) + 4
            }

            val splitBytes = splitFrame(position, position, bytesDuplicate)
            frames.add(splitBytes.first)
            bytesDuplicate = splitBytes.second
        }

        frames.add(bytes.copyOfRange(Collections.lastIndexOfSubList(bytes.asList(), WebRTCConnectionHelper.HEADER_BYTES.asList()), bytes.size))
        return frames
    }

    /**
     * Splits a body by the number of headers it holds. None gives no pieces. One header at index 0
     * gives the whole body, and one elsewhere gives the part before it and the part from it on.
     * Two headers give three pieces. More are handed to the list-based splitFrame.
     */
    private fun getFramesOuttaFrame(bytes: ByteArray): ArrayList<ByteArray> {
        return when (val headersCount = getPositionsOfHeader(bytes, WebRTCConnectionHelper.HEADER_BYTES).size) {
            0 -> {
                arrayListOf()
            }
            1 -> {
                val position = containsHeader(bytes, WebRTCConnectionHelper.HEADER_BYTES)
                if (position == 0) {
                    arrayListOf(bytes)
                } else {
                    val split = splitFrame(position, position, bytes)
                    arrayListOf(split.first, split.second)
                }
            }
            2 -> {
                val position = containsHeader(bytes, WebRTCConnectionHelper.HEADER_BYTES)
                val firstFrame = splitFrame(position, position, bytes)
                // Example: headers at 3 and 20 in a 30-byte body. The first cut gives [0,3) and
                // [3,30). Skipping 4 bytes of the remainder finds the second header at 13, so 4 +
                // 13 = 17 within it. The pieces are [0,3), [3,20) and [20,30).
                val secondFrameStartPosition = 4 + containsH264Header(firstFrame.second.copyOfRange(4, firstFrame.second.size))
                val nextFrames = splitFrame(secondFrameStartPosition, secondFrameStartPosition, firstFrame.second)
                arrayListOf(firstFrame.first, nextFrames.first, nextFrames.second)
            }
            else -> {
                splitFrame(bytes, getPositionsOfHeader(bytes, WebRTCConnectionHelper.HEADER_BYTES))
            }
        }
    }

    /**
     * Drops the 12-byte packet header built by getRawHeader. Input shorter than 12 bytes makes a
     * negative array size, which throws; isNotJustHeader tests the same 12-byte size.
     */
    private fun removeHeader(bytes: ByteArray): ByteArray {
        val rawHeaderSize = 12
        val newBytes = ByteArray(bytes.size - rawHeaderSize)
        bytes.copyInto(newBytes, 0, rawHeaderSize, bytes.size)
        return newBytes
    }

    fun isNotJustHeader(bytes: ByteArray) = bytes.size > 12

    /**
     * Returns the bytes before headerStartPos and the bytes from headerEndPos to the end. Equal
     * positions cut the array at one point with nothing lost. A position of -1 yields an empty
     * array for that side.
     */
    private fun splitFrame(headerStartPos: Int, headerEndPos: Int, finalBytes: ByteArray): Pair<ByteArray, ByteArray> {
        return Pair(
                when {
                    headerStartPos > -1 -> {
                        finalBytes.copyOfRange(0, headerStartPos)
                    }
                    else -> {
                        byteArrayOf()
                    }
                },
                when {
                    headerEndPos > -1 -> {
                        finalBytes.copyOfRange(headerEndPos, finalBytes.size)
                    }
                    else -> {
                        byteArrayOf()
                    }
                }
        )
    }


    /**
     * Logs the first 12 bytes only for SENDING or CLOSING. The default RECEIVING, and any packet
     * under 12 bytes, log nothing.
     */
    fun printHeader(csqRequestBytes: ByteArray, action: String = "RECEIVING") {
        if (csqRequestBytes.size >= 12) {
            if (action == "SENDING" || action == "CLOSING") {
                Timber.tag("WEB_RTC").i("$action ${csqRequestBytes.copyOfRange(0, 12).contentToString()}")
            }
        }
    }


    /**
     * The camera's own DVR wins, and the globally stored DVR is the fallback for a null camera or
     * a camera without one.
     */
    private fun getDVR(cameraDevice: CameraDevice?) = cameraDevice?.dvr
            ?: UserPreferencesHelper.retrieveGlobalDVR(context)


    /**
     * Passes a fault reply to the grid, using the channel id given by the caller rather than
     * reading it from the bytes.
     */
    fun onFaultResponse(channelId: Int, faultBody: ByteArray, stringBody: String) {
        VideoGridEventBus.BUS.onNext(VideoGridEvent(channelId, VideoGridEventType.FAULT_RESPONSE, faultBody, stringBody, recorderId))
    }

    /**
     * Builds the 12-byte packet header that removeHeader strips and getChannelId reads. Byte 3 is
     * 4 when closing, 0 for the default flag and 1 otherwise; close takes priority over
     * useDefaultFlag.
     */
    fun getRawHeader(useDefaultFlag: Boolean = true, close: Boolean = false, clientId: Int = 1, channelId: Int = 1): ByteArray {
        val header = ByteArray(12)

        header[0] = 190.toByte()
        header[1] = 239.toByte()
        header[2] = 0.toByte()

        header[3] = when {
            close -> {
                4.toByte()
            }
            useDefaultFlag -> {
                0.toByte()
            }
            else -> {
                1.toByte()
            }
        }
        // toByte keeps only the low 8 bits, and getChannelId masks with 0xff to read them back
        // unsigned. Channel 200 is stored as -56 and read back as 200, while 256 wraps to 0.
        header[4] = channelId.toByte()

        header[5] = clientId.toByte()

        header[6] = 0.toByte()
        header[7] = 50.toByte()
        header[8] = 0.toByte()
        header[9] = 0.toByte()
        header[10] = 0.toByte()
        header[11] = 0.toByte()
        return header
    }

}
