package com.pelriza.searchlight.view

import android.content.res.Configuration
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.ConnectionUtils
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCResponseHandler
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.relays.StreamControlEventBus
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.VideoGridEventType.*
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class SingleVideoView : FrameLayout, VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {
    var contract: SingleVideoViewContract? = null
    private var videoEventsDisposable: Disposable? = null
    var position = 0
    private lateinit var frameRelay: PublishSubject<ByteArray>
    private val surfaceDisposable = CompositeDisposable()
    private val connectionDisposable = CompositeDisposable()
    private val videoEventsCompositeDisposable = CompositeDisposable()
    private var initialPlaybackRate = 0

    private fun observeStreamControlEvents() {
        surfaceDisposable.add(
            StreamControlEventBus.instance.filter {
                // The status logs whether the event's first value equals the current camera's
                // channel id; it is for logging only.
                Timber.tag("WEB_RTC DIRECT").w("Filtering ${it.first} : ${it.second}, status: ${contract?.getCamera(position)?.channelId == it.first}")
                filterStreamControlEvents(it)
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { processStreamControlEvent(it.second) },
                    { Timber.e(it) }
                )
        )
    }

    private fun observeLabelVisibility() {
        connectionDisposable.add(
            UserPreferencesHelper.retrieveGridVideoDisplayDateTime(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Hidden labels use GONE, so they give up their layout space.
                    contract?.changeLabelsVisibility(if (it) VISIBLE else GONE)
                }, { Timber.e(it) })
        )
    }

    private fun observeVideoInfoVisibility() {
        connectionDisposable.add(
            UserPreferencesHelper.observeDisplayVideoInfo(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val infoHeight =
                        (height * (if (orientation == Configuration.ORIENTATION_LANDSCAPE) 0.12 else 0.06)).toInt()
                    // Hidden info uses INVISIBLE rather than GONE, so it keeps its layout space.
                    contract?.changeVideoInfoVisibility(if (it) VISIBLE else INVISIBLE, infoHeight)
                }, { Timber.e(it) })
        )
    }

    private fun observeTextOverlayVisibility() {
        connectionDisposable.add(
            UserPreferencesHelper.observeDisplayTextOverlay(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    contract?.changeTextOverlayVisibility(it)
                }, { Timber.e(it) })
        )
    }

    private fun filterVideoGridEvents(it: VideoGridEvent, camera: CameraDevice): Boolean {
        // RECONNECTING, AUTHENTICATE, GET_CHANNEL_DETAILS and GET_RECORD_COVERAGE_ERROR pass for
        // every camera whatever their channel id; all other types pass only when the event's
        // WebRTC channel id matches this camera.
        return (it.webRTCChannelId == camera.webRTCChannelId
                || it.eventType == VideoGridEventType.RECONNECTING
                || it.eventType == VideoGridEventType.AUTHENTICATE
                || it.eventType == VideoGridEventType.GET_CHANNEL_DETAILS
                || it.eventType == VideoGridEventType.GET_RECORD_COVERAGE_ERROR
                || (it.eventType == VideoGridEventType.FAULT_RESPONSE && it.webRTCChannelId == camera.webRTCChannelId)
                )
    }

    private fun observeVideoGridEvents(camera: CameraDevice) {
        Timber.tag("WEB_RTC").d("Observing Video Grid Events of cam: $camera")
        // This handler is built from the current camera's recorder id and is used only to parse
        // frames; a null camera or recorder gives the string "null".
        val webRTCResponseHandler = WebRTCResponseHandler(context, contract?.getCamera(position)?.dvr?.id.toString())
        // The bus subscription is made at most once per view instance; later calls only build a
        // response handler and return, so switching cameras does not add a second subscriber.
        if (videoEventsDisposable != null) return
        // distinctUntilChanged drops an event equal to the previous one, so the same event posted
        // twice in a row is handled once.
        videoEventsDisposable = VideoGridEventBus.BUS
            .distinctUntilChanged()
            .filter { filterVideoGridEvents(it, camera) }
            .filter { contract?.getCamera(position)?.webRTCChannelId == camera.webRTCChannelId }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The handler is looked up per event by recorder id and may be null; each branch
                // then only logs instead of calling it.
                val responseHandler = WebRTCConnectionHelper.webRTCConnectionHelper.webRTCResponseHandlerMap[it.recorderId]

                when (it.eventType) {
                    BROADCAST_GET_CHANNEL_DETAILS -> {
                        // send to all cams connected
                        currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            responseHandler?.getChannelDetails(it.bytes, it.stringResponse, camera) ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    GET_CHANNEL_DETAILS -> {
                        // reset the cached video details before handling the new ones
                        ConnectionUtils.videoDetailsArray = null
                        currentEvent = VideoGridEventType.GET_CHANNEL_DETAILS
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            responseHandler?.getChannelDetails(it.bytes, it.stringResponse, camera) ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    CREATE_LIVE_REQUEST -> {
                        currentEvent = VideoGridEventType.CREATE_LIVE_REQUEST
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            // The stream request uses the view's initial playback rate and a fixed
                            // zero as the fifth argument, together with the camera's video session
                            // id.
                            responseHandler?.createStreamRequest(it.bytes, it.stringResponse, camera, initialPlaybackRate, 0, camera.videoSessionId)
                                ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    PEER_STREAM -> {
                        // The loader is hidden on any PEER_STREAM that reaches here, before the
                        // channel check.
                        hideLoader()
                        currentEvent = VideoGridEventType.PEER_STREAM
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            Timber.tag("WEB_RTC").d("Stream reached - starting to peer. wChId: ${contract?.getCamera(position)?.webRTCChannelId} / ${contract?.getCamera(position)?.channelId}")
                            // streamReached is set both on the camera held by the contract and on
                            // the connection helper's copy for the same WebRTC channel, so both
                            // readers see it.
                            contract?.getCamera(position)?.run {
                                streamReached = true
                            }
                            contract?.getCamera(position)?.let {
                                WebRTCConnectionHelper.webRTCConnectionHelper.getCurrentCameraDevice(it.webRTCChannelId)?.streamReached = true
                            }
                            responseHandler?.peerStream(it.bytes, it.stringResponse, camera) ?: Timber.tag("WEB_RTC").d("Response Handler is ${responseHandler}")
                        }
                    }

                    STREAM_CLOSED -> {
                        Timber.tag("WEB_RTC").w("Event: ${it.eventType}, (current: $currentEvent) recorder: ${it.recorderId} channel: ${contract?.getCamera(position)?.channelId}")
                        // For PTZ cameras a closed stream is ignored and the current event is left
                        // unchanged.
                        val ptz = isPTZ()
                        if (ptz) {
                            Timber.w("PTZ cam do nothing. $currentEvent")
                            return@subscribe
                        }

                        if (!ptz) {
                            currentEvent = VideoGridEventType.STREAM_CLOSED
                            Timber.w("Marking current event as $currentEvent")
                        }
                    }

                    GET_RECORD_COVERAGE_ERROR -> {
                        showArchiveVideoIsNotAvailable()
                        hideLoader()
                    }

                    FAULT_RESPONSE -> {
                        showCameraNotAvailable("WebRTC Fault Response")
                        // A fault response for this camera shows the error and then disconnects.
                        disconnect()
                    }

                    AUTHENTICATE -> {
                        authenticate(it.recorderId)
                        currentEvent = VideoGridEventType.AUTHENTICATE
                    }

                    ON_FRAME -> {
                        // framesAvailable is only ever switched from false to true here, once per
                        // camera, on the first frame; a null camera skips it.
                        if (contract?.getCamera(position)?.framesAvailable == false) {
                            contract?.getCamera(position)?.framesAvailable = true
                            contract?.getCamera(position)?.let {
                                WebRTCConnectionHelper.webRTCConnectionHelper.getCurrentCameraDevice(it.webRTCChannelId)?.framesAvailable = true
                            }
                        }
                        if (it.webRTCChannelId == camera.webRTCChannelId) {
                            // Frames are parsed only for this camera's channel and pushed into
                            // frameRelay, which must be initialised before any ON_FRAME arrives.
                            webRTCResponseHandler.parseFrame(it.bytes, frameRelay, it.webRTCChannelId, camera.channelId)
                        }
                    }

                    else -> {
                        //irrelevant to observe
                    }
                }
            }
                , { Timber.e(it) })
        // Keeping the disposable in the composite lets it be disposed with the others;
        // videoEventsDisposable itself stays non-null.
        videoEventsDisposable?.let { videoEventsCompositeDisposable.add(it) }
    }

}
