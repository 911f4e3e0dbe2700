/*
 * Holds one step per kind of VideoGridEvent for the video view that owns the camera. Each step
 * takes the event, the view's camera and the recorder's response handler, and passes the event's
 * bytes and text reply to that handler. Results come back only through the return value,
 * frameRelay or the view's callbacks. The class keeps no state, so one instance can serve several
 * views.
 */
package com.pelriza.searchlight.searchlight.archiver.events

import android.content.Context
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCResponseHandler
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.extensions.toast
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import io.reactivex.subjects.PublishSubject
import org.webrtc.DataChannel
import timber.log.Timber

/**
 * The steps a video view takes for each VideoGridEvent of its camera. The view keeps its own
 * state (current event, loader, reconnects); the steps here only talk to the recorder through
 * its response handler, which is null when the recorder has none yet.
 */
class VideoGridEventHandler {

    /**
     * A stream can only be requested again over an open data channel. With one open, the view
     * reconnects to the event's recorder; otherwise it gets onChannelNotOpen and waits for the
     * channel.
     */
    fun onConnectionCheckEvent(
        onChannelNotOpen: () -> Unit,
        onReconnect: (String) -> Unit,
        videoGridEvent: VideoGridEvent
    ) {
        // The data channel is looked up by the event's recorder, not by its WebRTC channel id.
        val dataChannel = WebRTCConnectionHelper.webRTCConnectionHelper.dataChannelMap[videoGridEvent.recorderId]
        // A missing channel is treated like one that is not open.
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            Timber.tag("WEB_RTC").d("Connection check - reconnecting wChId: ${videoGridEvent.webRTCChannelId} of ${videoGridEvent.recorderId}")
            onReconnect(videoGridEvent.recorderId)
        } else {
            Timber.tag("WEB_RTC").w("Connection check - data channel of ${videoGridEvent.recorderId} not open.")
            onChannelNotOpen()
        }
    }

    fun onGetChannelDetails(
        videoGridEvent: VideoGridEvent,
        cameraDevice: CameraDevice,
        responseHandler: WebRTCResponseHandler?
    ) {
        // Without a handler the details are not read, and only a debug line is logged.
        responseHandler?.getChannelDetails(
            videoGridEvent.bytes,
            videoGridEvent.stringResponse,
            cameraDevice
        ) ?: Timber.tag("WEB_RTC").d("Response Handler is $responseHandler")
    }

    /**
     * Mode 1 asks for medium quality and the camera's default frame type; a camera with an
     * archive date asks for its record coverage instead, at the given playback direction.
     */
    fun onCreateLiveRequest(
        videoGridEvent: VideoGridEvent,
        cameraDevice: CameraDevice,
        responseHandler: WebRTCResponseHandler?,
        playbackDirection: Int
    ) {
        // The literal 1 is the mode described above; the camera's own videoSessionId is passed
        // with it.
        responseHandler?.createStreamRequest(
            videoGridEvent.bytes,
            videoGridEvent.stringResponse,
            cameraDevice,
            playbackDirection,
            1,
            cameraDevice.videoSessionId
        ) ?: Timber.tag("WEB_RTC").d("Response Handler is $responseHandler")
    }

    /**
     * Returns that the stream was reached and its address; a missing handler leaves the address
     * empty.
     */
    fun onPeerStream(
        videoGridEvent: VideoGridEvent,
        cameraDevice: CameraDevice,
        responseHandler: WebRTCResponseHandler?
    ): Pair<Boolean, String> {
        Timber.tag("WEB_RTC")
            .d("Stream reached - starting to peer. wChId: ${cameraDevice.webRTCChannelId} / ${cameraDevice.channelId} / ${cameraDevice.cameraLabel}")
        // The handler derives the address from the reply; a missing handler gives an empty string.
        val streamAddress = responseHandler?.peerStream(
            videoGridEvent.bytes,
            videoGridEvent.stringResponse,
            cameraDevice
        ) ?: ""
        // The flag is always true, even when the address is empty, so the caller learns of an
        // empty address only from the string.
        return Pair(true, streamAddress)
    }

    /**
     * Only frames of this camera's channel are parsed into frameRelay.
     */
    fun onFrameEvent(
        videoGridEvent: VideoGridEvent,
        cameraDevice: CameraDevice,
        responseHandler: WebRTCResponseHandler?,
        frameRelay: PublishSubject<ByteArray>
    ) {
        // Events for other channels are dropped here; with no handler, matching frames are dropped
        // too.
        if (videoGridEvent.webRTCChannelId == cameraDevice.webRTCChannelId) {
            responseHandler?.parseFrame(
                videoGridEvent.bytes,
                frameRelay,
                videoGridEvent.webRTCChannelId,
                cameraDevice.channelId
            )
        }
    }

    fun onRecordCoverageError(context: Context?) {
        Timber.w("Archive video is not available.")
        // A null context skips the toast; runOnUIThread keeps the toast independent of the thread
        // the error arrived on.
        context?.runOnUIThread {
            context.toast(context.getString(R.string.archive_video_unavailable))
        }
    }

    /**
     * The close is only logged here; the view decides what its current event becomes.
     */
    fun onStreamClosed(
        videoGridEvent: VideoGridEvent,
        currentEvent: VideoGridEventType,
        cameraDevice: CameraDevice?
    ) {
        // Both the incoming type and the view's current one are logged, so a close can be matched
        // to the step it interrupted.
        Timber.tag("WEB_RTC").w("Event: ${videoGridEvent.eventType}, (current: $currentEvent) recorder: ${videoGridEvent.recorderId} channel: ${cameraDevice?.channelId}")
    }
}
