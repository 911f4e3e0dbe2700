/*
 * Builds live and archive video streams for a camera by chaining SOAP calls through DeviceService:
 * a stored video session id is looked up, then channel details are fetched, then a live or archive
 * request returns a stream URL, and finally a WebSocket is opened to that URL. Each step is a
 * flatMap, so a step that emits nothing ends the chain and the subscriber only gets completion.
 * Binary frames from the socket are pushed into frameRelay, and open and close events go to
 * StreamControlEventBus keyed by channel id. The PTZ methods send take-control, release and move
 * calls using the same session id. Every SOAP helper returns an empty Observable when context is
 * null.
 */
package com.pelriza.searchlight.connection

import android.content.Context

import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.error_handling.ErrorEventBus
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.model.video.RequestStream
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.webservice.CMPHostnameVerifier
import com.pelriza.searchlight.webservice.WebserviceBuilder
import com.pelriza.searchlight.webservice.soap.DeviceService
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import timber.log.Timber

/**
 * In charge of calling all of the DeviceService actions necessary to start a WebRTC/direct stream and
 * make PTZ actions.
 */
class ConnectionHelper(val context: Context?, val frameRelay: PublishSubject<ByteArray>, val contract: ConnectionHelperContract? = null, val deviceServiceContract: DeviceServiceContract? = null) {
    /**
     * Shared by all instances; pendingReAuth is a single process-wide flag that both stream
     * methods reset to false before starting.
     */
    companion object {
        const val DIRECT = "DIRECT"
        const val WEB_RTC_DIR = "WEB_RTC $DIRECT"
        const val FALLBACK_ENCODER_ID = 0
        const val defaultSoapRetryAmount = 3L
        var pendingReAuth = AtomicBoolean(false)
    }

    /**
     * Chain order matters: getChannelDetails and the request calls read
     * cameraDevice.videoSessionId, so the session id must be stored on the device before they run.
     */
    fun getLiveStream(frameType: FrameRequestType? = null,
                      quality: StreamQuality,
                      cameraDevice: CameraDevice,
                      useCommonVSID: Boolean = false): Observable<WebSocket> {
        pendingReAuth.set(false)
        Timber.tag(DIRECT).d("Getting the live stream!")
        // getVideoSessionId emits "" when no id is stored; that case becomes Observable.empty(),
        // so no SOAP call is made and the stream just completes.
        return getVideoSessionId(getDVRId(cameraDevice), cameraDevice).flatMap { videoSessionId ->
            if (videoSessionId.isEmpty()) {
                Observable.empty()
            } else {
                cameraDevice.videoSessionId = videoSessionId
                getChannelDetails(cameraDevice)
            }
        }.flatMap { channelDetails: String ->
            Timber.tag(DIRECT).d("Got video details from channel details: $channelDetails")
            // Returns empty on any exception while preparing, so a bad channel-details payload
            // completes silently instead of reaching doOnError.
            prepareAndCreateLiveRequest(channelDetails, cameraDevice, frameType, quality) //Get liveRequestData
        }.flatMap { streamURL ->
            Timber.tag(DIRECT).i("Stream URL: $streamURL")
            // The socket is created lazily on subscription and only if a trust manager is
            // registered for the DVR's host and port.
            createCustomConnection(streamURL, cameraDevice)  //hook up to WS using retrieved URL

        }.doOnError { e ->
            val errorEvent = StreamConnectionError(e)
            // Errors are wrapped in StreamConnectionError before posting; doOnError does not
            // consume them, so the subscriber still receives the error.
            ErrorEventBus.INSTANCE.onNext(errorEvent)
        }
    }

    /**
     * Same chain as the live stream, plus a record-coverage check before the archive request;
     * direction and biasTime are forwarded to the SOAP calls.
     */
    fun getArchiveStream(frameType: FrameRequestType, quality: StreamQuality, dateTime: Date, cameraDevice: CameraDevice, direction: Int, useCommonVSID: Boolean = false, biasTime: Boolean = true): Observable<WebSocket> {
        Timber.tag(DIRECT).d("Getting the archive stream bias time? $biasTime")

        pendingReAuth.set(false)

        // Resets the static ConnectionUtils.videoDetailsArray to null before this chain runs; it
        // is state held on ConnectionUtils, not on this helper.
        ConnectionUtils.videoDetailsArray = null

        // Unlike the live path, an empty session id is not filtered here; it is stored and sent to
        // getChannelDetails as is.
        return getVideoSessionId(getDVRId(cameraDevice), cameraDevice).flatMap { videoSessionId ->
            cameraDevice.videoSessionId = videoSessionId
            getChannelDetails(cameraDevice, true)
        }.flatMap { channelDetails: String ->
            createRecordCoverageRequest(cameraDevice, dateTime, channelDetails, biasTime)
        }.flatMap { channelDetails: String ->
            Timber.tag(DIRECT).d("Got video details from channel details: $channelDetails")
            // The literal "anyType{}" response is treated as no details and ends the chain without
            // an archive request.
            if (channelDetails == "anyType{}") {
                Observable.empty()
            } else {
                prepareAndCreateArchiveRequest(channelDetails, cameraDevice, frameType, quality, dateTime, direction, biasTime) //Get archiveRequestData
            }
        }.flatMap { streamURL ->
            Timber.tag(DIRECT).i("Stream URL: $streamURL")
            createCustomConnection(streamURL, cameraDevice)  //hook up to WS using retrieved URL

        }.doOnError { e ->
            if (e.message?.contains("ticks") != true) {
                ErrorEventBus.INSTANCE.onNext(e)
            }
        }
    }

    /**
     * Prefers the camera's own DVR id and falls back to the global DVR from preferences, e.g. a
     * camera with dvr == null uses the stored global DVR's id.
     */
    private fun getDVRId(cameraDevice: CameraDevice?): String? {
        return if (cameraDevice?.dvr?.id == null) {
            val pref = UserPreferencesHelper.retrieveGlobalDVR(context).id
            Timber.d("Returning dvrId: $pref, from prefs! Camera device was: $cameraDevice")
            pref
        } else {
            val cam = cameraDevice.dvr?.id
            Timber.d("Returning dvrId: $cam, from cameraDevice: $cameraDevice")
            cam
        }
    }


    /**
     * Thin public entry point; it reorders the arguments for changeArchiveStreamSpeed.
     */
    fun modifyArchiveStream(frameType: FrameRequestType, cameraDevice: CameraDevice, streamAddress: String, speed: Double): Observable<String> {

        return changeArchiveStreamSpeed(cameraDevice, streamAddress, speed, frameType)

    }

    private fun getVideoSessionId(dvrId: String?, cameraDevice: CameraDevice): Observable<String> {
        // A null dvrId becomes the lookup key "null" through toString().
        val vsid = UserPreferencesHelper.retrieveVideoSessionID(context, dvrId.toString())
        Timber.tag(DIRECT).i("Authorizing DVR with id: $dvrId, got vsid: $vsid")
        // Null and empty stored ids both become "", which is the value callers test for.
        return if (vsid == null || vsid.isEmpty()) {
            Observable.fromCallable { "" }
        } else {
            Observable.fromCallable { vsid }
        }
    }

    /**
     * Main SOAP request methods
     */
    internal fun getChannelDetails(cameraDevice: CameraDevice, archive: Boolean = false): Observable<String> {
        // The archive flag only selects which SOAP function is called; the arguments are the same
        // session id and channel id.
        return if (context != null) {
            val deviceService = DeviceService(context, deviceServiceContract)
            val funcName = if (archive) {
                DeviceService.DeviceServiceEnum.GET_CHANNEL_DETAILS_FOR_ARCHIVE
            } else {
                DeviceService.DeviceServiceEnum.GET_CHANNEL_DETAILS
            }
            deviceService.call(funcName, arrayOf(cameraDevice.videoSessionId, cameraDevice.channelId), cameraDevice.dvr)
        } else {
            Observable.empty()
        }
    }

    private fun createLiveRequest(requestStreams: Array<RequestStream>, frameType: FrameRequestType, cameraDevice: CameraDevice): Observable<String> {
        return if (context != null) {
            val deviceService = DeviceService(context, deviceServiceContract)
            // Request streams are sent as gson JSON and the frame type by its enum name.
            deviceService.call(DeviceService.DeviceServiceEnum.GET_LIVE_REQUEST,
                    arrayOf(cameraDevice.videoSessionId, "qadp:text", TextTools.gson.toJson(requestStreams), frameType.name), cameraDevice.dvr)
        } else {
            Observable.empty()
        }
    }


    /**
     * Adds the date as gson JSON plus direction and biasTime as strings; biasTime is also passed
     * to call() itself.
     */
    private fun createArchiveRequest(requestStreams: Array<RequestStream>, frameType: FrameRequestType, cameraDevice: CameraDevice, dateTime: Date, direction: Int, biasTime: Boolean): Observable<String> {
        return if (context != null) {
            val deviceService = DeviceService(context, deviceServiceContract)
            deviceService.call(DeviceService.DeviceServiceEnum.GET_ARCHIVE_REQUEST,
                    arrayOf(cameraDevice.videoSessionId, "qadp:noskip,text", TextTools.gson.toJson(requestStreams),
                            frameType.name, TextTools.gson.toJson(dateTime), direction.toString(), biasTime.toString()), cameraDevice.dvr, biasTime)

        } else {
            Observable.empty()
        }
    }

    private fun createRecordCoverageRequest(cameraDevice: CameraDevice, date: Date, channelDetails: String, biasTime: Boolean): Observable<String> {
        return if (context != null) {
            val connUtils = ConnectionUtils(context)
            // The sector request is prepared with FrameRequestType.all and MEDIUM only to get the
            // matched entry's encoderId; if second is null the argument becomes the string "null".
            val request = connUtils.prepareVideoSectorRequest(channelDetails, FrameRequestType.all, StreamQuality.MEDIUM, cameraDevice)
            // The coverage window runs 30 s past the requested time, e.g. date.time 1,000,000 ms
            // gives an end of 1,030,000 ms.
            val plusETA = date.time + 30000
            val dateWith30SecETA = Date(plusETA)

            val deviceService = DeviceService(context, deviceServiceContract)
            val call = deviceService.call(DeviceService.DeviceServiceEnum.GET_RECORD_COVERAGE,
                    arrayOf(cameraDevice.videoSessionId, cameraDevice.channelId, request.second?.encoderId.toString(),
                            TextTools.gson.toJson(date), TextTools.gson.toJson(dateWith30SecETA), biasTime.toString()), cameraDevice.dvr, biasTime)

            call.map { response ->
                Timber.tag(DIRECT).i("Got createRecordCoverageRequest response. $response")
                // Coverage counts as found only when the response contains "ticks" and is not
                // "anyType{}"; then the original channelDetails pass through unchanged.
                if (response.contains("ticks") && response != "anyType{}") {
                    channelDetails
                } else {
                    // No recording found: report it and let the stream end without a request
                    VideoGridEventBus.BUS.onNext(VideoGridEvent(cameraDevice.webRTCChannelId, VideoGridEventType.GET_RECORD_COVERAGE_ERROR, byteArrayOf(), response, cameraDevice.dvr?.id.toString()))
                    ""
                }
            }.flatMap { channelDetails ->
                if (channelDetails.isEmpty()) {
                    // An empty string marks missing coverage and ends the archive chain without
                    // emitting.
                    Observable.empty()
                } else {
                    Observable.fromCallable { channelDetails }
                }
            }
        } else {
            Observable.empty()
        }
    }

    /**
     * The frame type sent is taken from the matched quality entry (map.second), not from the
     * frameType argument, which only guides the match.
     */
    private fun prepareAndCreateLiveRequest(channelDetails: String, cameraDevice: CameraDevice, frameType: FrameRequestType?, videoQuality: StreamQuality): Observable<String> {
        return try {

            val connUtils = ConnectionUtils(context)
            val map = connUtils.prepareVideoRequest(channelDetails, frameType, videoQuality, cameraDevice)

            @Suppress("UNCHECKED_CAST")
            val requestStreams = map.first as Array<RequestStream>

            val matchingQuality = map.second
            createLiveRequest(requestStreams, matchingQuality.frameType, cameraDevice)
        } catch (e: Exception) {
            Timber.tag(DIRECT).w(e, "Failed to init camera: ${cameraDevice.channelId} sessionId: ${cameraDevice.videoSessionId}")
            Observable.empty()
        }
    }

    private fun prepareAndCreateArchiveRequest(channelDetails: String, cameraDevice: CameraDevice, frameType: FrameRequestType, videoQuality: StreamQuality, dateTime: Date, direction: Int, biasTime: Boolean): Observable<String> {
        return try {

            val connUtils = ConnectionUtils(context)
            val map = connUtils.prepareVideoSectorRequest(channelDetails, frameType, videoQuality, cameraDevice)

            @Suppress("UNCHECKED_CAST")
            val requestStreams = map.first as Array<RequestStream>

            val matchingQuality = map.second

            // Falls back to FrameRequestType.all when no matching quality entry was returned.
            createArchiveRequest(requestStreams, matchingQuality?.frameType ?: FrameRequestType.all, cameraDevice, dateTime, direction, biasTime)
        } catch (e: Exception) {
            Timber.tag(DIRECT).w(e, "Failed to init camera: ${cameraDevice.channelId} sessionId: ${cameraDevice.videoSessionId}")
            Observable.empty()
        }
    }

    /**
     * The speed is sent as its Double string, e.g. 2.0 becomes "2.0", together with the stream
     * address and frame type name.
     */
    private fun changeArchiveStreamSpeed(cameraDevice: CameraDevice, streamUrl: String, speed: Double, frameType: FrameRequestType): Observable<String> {

        return if (context != null) {
            val deviceService = DeviceService(context, deviceServiceContract)
            deviceService.call(DeviceService.DeviceServiceEnum.CHANGE_ARCHIVE_STREAM_SPEED,
                    arrayOf(cameraDevice.videoSessionId, streamUrl, speed.toString(), frameType.name), cameraDevice.dvr)

        } else {
            Observable.empty()
        }
    }

    /**
     * WebSocket Methods
     */
    private fun createCustomConnection(url: String, cameraDevice: CameraDevice): Observable<WebSocket> {
        // Uses the camera's DVR when set, otherwise the global DVR from preferences, for both the
        // socket address and the certificate key.
        val addressUsed = cameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)

        val webSocketAddress = cameraDevice.getWebSocketAddress(url, addressUsed)
        // The key has the form "address:port", e.g. host dvr1 and port 8443 give "dvr1:8443", and
        // must match how WebserviceBuilder.tmMap was filled.
        val certKey = addressUsed.address + ":" + addressUsed.port
        Timber.d("Got cert key: $certKey")

        return if (WebserviceBuilder.tmMap[certKey] != null) {
            val tm: X509TrustManager = WebserviceBuilder.tmMap[certKey]!!
            // fromCallable defers building the client and opening the socket until subscription.
            Observable.fromCallable {

                val request = Request.Builder()
                        .url(webSocketAddress)
                        .build()

                val builder = WebserviceBuilder(context)
                // A new client is built per stream, with an SSL socket factory for this address
                // and port, the stored trust manager and CMPHostnameVerifier.
                val client = OkHttpClient.Builder().sslSocketFactory(builder.getSSLSocketFactory(address = addressUsed.address, port = addressUsed.port), tm).hostnameVerifier(CMPHostnameVerifier()).build()

                // Each socket gets its own listener bound to this camera, so frames and events are
                // tagged with its channel id.
                val ws = client.newWebSocket(request, CustomWebSocketListener(cameraDevice, frameRelay, contract))
                // ExecutorService.shutdown lets already submitted work run but rejects new tasks,
                // so this client is not reused for further calls.
                client.dispatcher.executorService.shutdown()
                Timber.i("Returning web socket: $ws")
                // Called as soon as the socket object exists, before onOpen reports the connection
                // as open.
                contract?.directStreamReached()
                ws
            }
        } else {
            getEmptyObservable("trust manager null")
        }
    }

    /**
     * Logs the cause so that an empty stream can be told apart from a failed one.
     */
    private fun getEmptyObservable(cause: String): Observable<WebSocket> {
        Timber.w("Returning empty observable due to $cause")
        return Observable.empty()
    }

    /**
     * PTZ
     */
    fun takeControlOverPTZ(cameraDevice: CameraDevice, ptzDomeIdentifier: String): Observable<String> {
        // retry(3) resubscribes up to three more times, four attempts in total, only when the
        // error message is exactly "PTZ_TAKE_CTRL_FAILED"; any other error passes through at once.
        return if (context != null) {
            DeviceService(context, deviceServiceContract).call(DeviceService.DeviceServiceEnum.PTZ_TAKE_CONTROL,
                    arrayOf(cameraDevice.videoSessionId, ptzDomeIdentifier), cameraDevice.dvr)
                    .retry(3) { error ->
                        Timber.w("Handling: PTZ_TAKE_CTRL_FAILED")

                        // Only retry when taking control failed
                        error.message == "PTZ_TAKE_CTRL_FAILED"
                    }
        } else {
            Observable.empty()
        }
    }

    /**
     * Uses the control token passed by the caller, whereas the move and zoom calls read the token
     * from preferences.
     */
    fun releaseControlOfPTZ(cameraDevice: CameraDevice, ptzControlToken: String): Observable<String> {
        return if (context != null) {
            DeviceService(context, deviceServiceContract).call(DeviceService.DeviceServiceEnum.PTZ_RELEASE_CONTROL,
                    arrayOf(cameraDevice.videoSessionId, ptzControlToken), cameraDevice.dvr)
        } else {
            Observable.empty()
        }
    }

    fun movePTZ(cameraDevice: CameraDevice, pan: Float = 0F, tilt: Float = 0F, zoom: Float = 0F): Observable<String> {
        return if (context != null) {
            // A missing stored PTZ token is sent as "" via orEmpty(); pan, tilt and zoom default
            // to 0 and are sent as Float strings such as "0.0".
            DeviceService(context, deviceServiceContract).call(DeviceService.DeviceServiceEnum.PTZ_MOVE,
                    arrayOf(cameraDevice.videoSessionId, UserPreferencesHelper.retrievePTZControlToken(context).orEmpty(), pan.toString(), tilt.toString(), zoom.toString()),
                    cameraDevice.dvr)
        } else {
            Observable.empty()
        }
    }

    fun zoomPTZ(cameraDevice: CameraDevice, zoom: Float = 0F): Observable<String> {
        return if (context != null) {
            // Same PTZ_MOVE call as movePTZ with pan and tilt fixed to "0.0", so only zoom
            // changes.
            DeviceService(context, deviceServiceContract).call(DeviceService.DeviceServiceEnum.PTZ_MOVE,
                    arrayOf(cameraDevice.videoSessionId, UserPreferencesHelper.retrievePTZControlToken(context).orEmpty(), "0.0", "0.0", zoom.toString()),
                    cameraDevice.dvr)
        } else {
            Observable.empty()
        }
    }

    /**
     * Receives callbacks for one camera's socket and forwards them to the frame relay and the
     * stream control bus.
     */
    private class CustomWebSocketListener(val cameraDevice: CameraDevice, val frameRelay: PublishSubject<ByteArray>, val contract: ConnectionHelperContract?) : WebSocketListener() {

        /**
         * Wall-clock milliseconds of the last binary frame received; 0 until the first frame
         * arrives.
         */
        var previousEndTime: Long = 0
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            // Subscribers identify the stream by channelId, so two sockets for the same channel
            // give indistinguishable events.
            StreamControlEventBus.instance.onNext(Pair(cameraDevice.channelId, StreamControlEvent.ON_CLOSED))
            Timber.tag(DIRECT).w("Closed custom webSocket for ${cameraDevice.channelId}")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            StreamControlEventBus.instance.onNext(Pair(cameraDevice.channelId, StreamControlEvent.ON_OPENED))
            Timber.tag(DIRECT).d("Opened custom webSocket for ${cameraDevice.channelId}")
        }

        /**
         * Only binary messages are forwarded; text messages fall to WebSocketListener's default
         * handling. frameRelay.onNext runs on OkHttp's callback thread.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            val byteArray = bytes.toByteArray()
            frameRelay.onNext(byteArray)
            previousEndTime = System.currentTimeMillis()
        }
    }
}
