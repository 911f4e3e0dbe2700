package com.pelriza.searchlight.view

import android.content.Context
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.parser.TimeEvent
import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class SingleVideoView(context: Context) : FrameLayout(context), VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {
    private var contract: SingleVideoViewContract? = null
    private var decodingHelper: DecoderInterface? = null
    private var lastTimeEvent: TimeEvent? = null
    private var isPaused = AtomicBoolean(false)
    private val archiverUtils = ArchiverUtils()
    private var currentEvent: VideoGridEventType? = null

    enum class ConnectionState {
        CONNECTING,
        DISCONNECTED
    }

    private var connectionState = ConnectionState.DISCONNECTED
    private var position = 0
    private var isOnCam = false
    private var initialPlaybackRate = 0
    private var keepAspectRatio = false

    private fun processStreamControlEvent(controlEvent: StreamControlEvent) {
        Timber.tag("WEB_RTC DIRECT").d("Processing stream control event: ${controlEvent.name}")
        val camera :CameraDevice?
        when (controlEvent) {
            StreamControlEvent.STREAM_ARCHIVE -> {
                clearVideoGridEventObserving()
                initialPlaybackRate = 1
                WebRTCConnectionHelper.getWebRTCConnectionHelper().setPlaybackRate(1);
                camera = contract?.getCamera(position)
                // Recorders that cannot do WebRTC need the old connection and decoder torn down
                // before reconnecting. WebRTC-capable ones reconnect directly.
                if (!isDVRWebRTCCapable(camera?.dvr)) {
                    clearConnection()
                    dispose()
                    connectToCamera(keepAspectRatio, forceReconnect = true)
                } else {
                    connectToCamera(keepAspectRatio, forceReconnect = true)
                }
            }

            StreamControlEvent.PLAY -> {
                // instant play - play it as live on REGULAR speed
                initialPlaybackRate = 1
                WebRTCConnectionHelper.getWebRTCConnectionHelper().setPlaybackRate(1);
                camera = contract?.getCamera(position)
                Timber.d("Returning [PLAY] cam.wchId: ${camera?.webRTCChannelId} cam.archiveDate: ${camera?.archiveDate}")
                // Non-WebRTC recorders always get a full teardown and reconnect, even when paused.
                // The paused flag is therefore not consulted for them.
                if (!isDVRWebRTCCapable(contract?.getCamera(position)?.dvr)) {
                    // disconnect and reconnect
                    clearConnection()
                    dispose()
                    connectToCamera(keepAspectRatio, forceReconnect = true)
                    return
                }

                // A paused stream was disconnected by onPause, so play reopens it at rate 1
                // instead of reconnecting with the last settings.
                if(isPaused.get()){
                    disconnectAndReverseStream(1)
                    return
                }
                connectToCamera(keepAspectRatio, initialPlaybackRate, forceReconnect = true)
            }
            StreamControlEvent.PAUSE -> {
                // Cam streams let the decoder capture the paused frame. Other streams take a
                // screenshot first, and onPause runs only after that screenshot has a path, so the
                // frame is captured before the stream is disconnected.
                if (isOnCam) {
                    // cam streams only request a paused screenshot from the decoder
                    decodingHelper?.pausedScreenshotRequested = true
                } else {
                    takeScreenshot { path ->
                        pausedScreenshotPath = path
                        Timber.d("Paused screenshot taken: $pausedScreenshotPath")
                        onPause()
                    }
                }
            }

            StreamControlEvent.FF -> {
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        // Persists the camera before the speed change so the archive position
                        // survives reconnects. For non-WebRTC recorders, the time of the last
                        // decoded frame replaces the date, and the date is flagged as user chosen.
                        archiverUtils.updatePersistedCamera(context, position, cam.apply {
                            userChosenDate = false
                            // keep the last shown frame as archive date for non WebRTC recorders
                            lastTimeEvent?.let { lastFrame ->
                                lastFrame.latestFrameTime.takeIf { dvr?.isWebRTC == false }?.let { frameTime ->
                                    userChosenDate = true
                                    archiveDate = Date(frameTime)
                                }
                            }
                        })
                    }
                }

                connectionState = ConnectionState.DISCONNECTED

                // Fast-forward and rewind are mutually exclusive. Clearing the stored rewind speed
                // makes the next REW press start over from its first step.
                UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)

                val currentSpeed = UserPreferencesHelper.retrieveCurrentFastForwardStreamSpeed(context)
                Timber.d("Current FF speed: $currentSpeed")

                // Fast-forward speed doubles on each press and wraps back to 2x once past 32x.
                // Examples: 0 -> 2, 2 -> 4, 16 -> 32, 32 -> 64 -> 2.
                var newSpeed = if (currentSpeed == 0.0) { 2.0 } else { currentSpeed * 2.0 }
                if (newSpeed > 32.0) {
                    newSpeed = 2.0
                }

                // At speed 0 no fast stream is running yet, so the stream is reopened in the
                // forward direction at rate 2. Otherwise the existing archive stream only has its
                // speed changed.
                if (currentSpeed == 0.0) {
                    disconnectAndReverseStream(2)
                }
                else {
                    Timber.d("New FF speed: $newSpeed")
                    changeArchiveStreamSpeed(newSpeed)
                }

                UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(newSpeed, context)

                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        contract?.updateCameraReferences(cam, true, "FF")
                    }
                }
            }

            StreamControlEvent.REW -> {
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        archiverUtils.updatePersistedCamera(context, position, cam.apply {
                            userChosenDate = false
                            // keep the last shown frame as archive date for non WebRTC recorders
                            lastTimeEvent?.let { lastFrame ->
                                lastFrame.latestFrameTime.takeIf { dvr?.isWebRTC == false }?.let { frameTime ->
                                    userChosenDate = true
                                    archiveDate = Date(frameTime)
                                }
                            }
                        })
                    }
                }
                connectionState = ConnectionState.DISCONNECTED

                // Clearing the stored fast-forward speed makes a later FF press start again at 2x
                // instead of doubling a stale value.
                UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)

                val currentSpeed = UserPreferencesHelper.retrieveCurrentFastRewindStreamSpeed(context)
                Timber.d("Current REW speed: $currentSpeed")
                // At speed 0 (not yet rewinding), the stream is reopened in reverse at rate -1 and
                // the persisted rewind speed becomes 1.0. Without this default, the next press
                // would not start from 1.
                var newSpeed = 1.0
                if (currentSpeed == 0.0) {
                    disconnectAndReverseStream(-1)
                } else {
                    // Rewind speeds step 1 -> 2 -> 4 -> ... -> 32, then wrap back to 1. The value
                    // is kept positive in preferences and negated only when sent to the stream.
                    // For example, stored 8 becomes 16 and is sent as -16.
                    val doubledSpeed = if(currentSpeed == 1.0) { 2.0 } else { currentSpeed * 2.0 }
                    newSpeed = if (doubledSpeed > 32.0) { 1.0 } else { doubledSpeed }
                    val reverseSpeed = -1 * newSpeed
                    Timber.d("New REW speed: $reverseSpeed")
                    changeArchiveStreamSpeed(reverseSpeed)
                }

                UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(newSpeed, context)

                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        contract?.updateCameraReferences(cam, true, "REW")
                    }
                }
            }

            StreamControlEvent.B2LIVE -> {
                clearVideoGridEventObserving()
                connectionState = ConnectionState.DISCONNECTED
                camera = contract?.getCamera(position)
                camera?.userChosenDate = false
                // The archive date is cleared both on the in-memory camera and in the persisted
                // copy, so going back to live does not resume from an old archive time.
                contract?.getCamera(position)?.archiveDate = null
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        archiverUtils.updatePersistedCamera(context, position, cam.apply {
                            userChosenDate = false
                            archiveDate = null
                        })
                        contract?.updateCameraReferences(cam, true, "B2LIVE")
                    }
                }
                // The connection and decoder are torn down before reconnecting. Reconnecting with
                // isOnCam false then opens the live stream fresh.
                clearConnection()
                clearDecoder()
                dispose()
                connectToCamera(keepAspectRatio, isOnCam = false, forceReconnect = true)
            }

            StreamControlEvent.PTZ_SHOW -> showPTZControls()
            StreamControlEvent.PTZ_HIDE -> hidePTZControls()

            StreamControlEvent.ON_OPENED -> {
                Timber.d("Stream reached - on opened. ${contract?.getCamera(position)?.cameraLabel} / ${contract?.getCamera(position)?.channelId}")
                currentEvent = VideoGridEventType.PEER_STREAM
                // Once the stream is reached, the date no longer counts as user chosen. Later
                // pauses or speed changes set it again from the last frame.
                contract?.getCamera(position)?.streamReached = true
                contract?.getCamera(position)?.userChosenDate = false;
                contract?.let {
                    val cam = it.getCamera(position)
                    if (cam != null) {
                        contract?.updateCameraReferences(cam, true, "ON_OPENED")
                    }
                }
            }
            StreamControlEvent.ON_CLOSED -> {
                connectionState = ConnectionState.DISCONNECTED

                disconnect()

                hideLoader()
            }
            else -> {}
        }
    }

    /**
     * Pausing resets both fast speeds to 0, so the next FF or REW starts from its first step. It
     * also resets the playback rate to 1 before dropping the live stream.
     */
    private fun onPause() {
        isPaused.set(true)
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                archiverUtils.updatePersistedCamera(context, position, cam.apply {
                    userChosenDate = false
                    // keep the last shown frame as archive date for non WebRTC recorders
                    lastTimeEvent?.let { lastFrame ->
                        lastFrame.latestFrameTime.takeIf { dvr?.isWebRTC == false }?.let { frameTime ->
                            userChosenDate = true
                            archiveDate = Date(frameTime)
                        }
                    }
                })
            }
        }
        if(contract?.getCamera(position)?.archiveTransactionVideo == true) {
            clearVideoGridEventObserving()
        }
        connectionState = ConnectionState.DISCONNECTED
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)

        initialPlaybackRate = 1

        // The date is marked as user chosen after the camera has been persisted. This in-memory
        // flag is what updateCameraReferences receives, so the paused position is kept.
        contract?.getCamera(position)?.userChosenDate = true
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                contract?.updateCameraReferences(cam, true, "PAUSE")
            }
        }
        disconnectFromLiveStream()
    }

    /**
     * Does nothing to the stream until at least one frame time is known. The persisted speed is
     * still set to 2.0 either way.
     */
    private fun switchStreamToFF() {
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                lastTimeEvent?.let { lastFrame ->
                    val newDate = Date(lastFrame.latestFrameTime)
                    cam.archiveDate = newDate
                    connectToCamera(keepAspectRatio, initialPlaybackRate)
                }
            }
        }
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(2.0, context)
    }

    /**
     * Reopens the stream in reverse at rate -1 from the last frame time. If no frame time is known
     * yet, only the stored rewind speed of 1.0 is written.
     */
    private fun switchStreamToFR() {
        contract?.let {
            val cam = it.getCamera(position)
            if (cam != null) {
                lastTimeEvent?.let { lastFrame ->
                    val newDate = Date(lastFrame.latestFrameTime)
                    cam.archiveDate = newDate
                    connectToCamera(keepAspectRatio, -1)
                }
            }
        }
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(1.0, context)
    }
}
