/*
 * Helpers shared by the archiver screens. They read and persist the camera of each single-video
 * cell, register cameras with the WebRTC helper, and turn playback buttons into a speed and a
 * frame type. They also blink the fast-play buttons, close a socket and place the video surface.
 * adjustPlaybackSpeed yields the signed speed that adjustFramesToSpeed and manageBlinkEffect take.
 * The class keeps no state of its own; cameras are held in user preferences and in the WebRTC
 * helper's map.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.model.resource.cells.CellMetaData
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.searchlight.archiver.events.PlaybackEventBus
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import io.reactivex.Observable
import okhttp3.WebSocket
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.log2

/**
 * True only for FORWARD; this test and isRewinding pick out the buttons that blink.
 */
fun PlaybackEventBus.EventType.isForwarding() = this == PlaybackEventBus.EventType.FORWARD

fun PlaybackEventBus.EventType.isRewinding() = this == PlaybackEventBus.EventType.REWIND

/**
 * Cameras of the video screens as persisted in the single-video cells (one camera per cell, by
 * position), and the playback steps those screens share.
 */
class ArchiverUtils {

    /**
     * A position without a persisted cell gives an empty camera, whose userChosenDate is false.
     */
    fun retrieveCameraDevice(context: Context?, position: Int): CameraDevice =
        UserPreferencesHelper.retrieveSingleVideoCells(context).getOrNull(position)?.devices?.firstOrNull()
            ?: CameraDevice()

    /**
     * Replaces the camera of the cell at position and persists all cells; a position without a
     * cell persists nothing.
     */
    fun updatePersistedCamera(context: Context?, position: Int, cameraDevice: CameraDevice, skipLog: Boolean = false) {
        // All cells are read and written back together, since persisting takes the whole list.
        val cells = UserPreferencesHelper.retrieveSingleVideoCells(context)
        cells.getOrNull(position)?.let {
            // Only the first device is replaced, so the cell's device list must already hold one.
            it.devices[0] = cameraDevice
            UserPreferencesHelper.persistSingleVideoCells(cells, context, skipLog)
        }
    }

    /**
     * The WebRTC helper finds the camera of a stream by its WebRTC channel id, so the camera is
     * registered under the id it holds now.
     */
    fun updateCameraDeviceReferences(cameraDevice: CameraDevice, logStoring: Boolean = true, who: String = "") {
        // A camera stored under the same channel id is replaced; one registered under an earlier
        // id stays there.
        WebRTCConnectionHelper.webRTCConnectionHelper.cameraDevicesMap[cameraDevice.webRTCChannelId] = cameraDevice
        if (logStoring) {
            Timber.d("Camera references updated by $who: $cameraDevice")
        }
    }

    /**
     * A checked forward or rewind button blinks, faster at each speed step: 1 second at 1x, half
     * at 2x, a third at 4x, down to a sixth at 32x. Any other call stops the blink.
     */
    fun manageBlinkEffect(view: CheckBox, type: PlaybackEventBus.EventType, speed: Int = 0, isChecked: Boolean = false) {
        if (isChecked && (type.isForwarding() || type.isRewinding())) {
            view.startAnimation(AlphaAnimation(1f, BLINK_ALPHA).apply {
                // abs and coerceAtLeast(1) keep the log defined. Speed 0 or -1 gives log2(1) = 0
                // and the full 1000 ms period, and -4 blinks like 4, at 1000 / 3 ≈ 333 ms.
                duration = (BLINK_PERIOD_MS / (1 + log2(abs(speed).coerceAtLeast(1).toDouble()))).toLong()
                // REVERSE with INFINITE repeats the fade to 0.2 and back until clearAnimation.
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            })
        } else {
            view.clearAnimation()
        }
    }

    /**
     * The direction doubles as the speed: PLAY gives 1 and PAUSE 0. Forward doubles from 2 up to
     * 32 and wraps back to 2 (anything below 2 starts at 2); rewind doubles from -1 down to -32
     * and wraps back to -1 (anything above -1 starts at -1). For example 1 -> 2 -> 4 and
     * -16 -> -32 -> -1. Other types keep the direction.
     */
    fun adjustPlaybackSpeed(direction: Int, type: PlaybackEventBus.EventType): Int = when (type) {
        PlaybackEventBus.EventType.PLAY -> 1
        PlaybackEventBus.EventType.PAUSE -> 0
        PlaybackEventBus.EventType.FORWARD ->
            if (direction < 2 || direction * 2 > MAX_SPEED) 2 else direction * 2
        PlaybackEventBus.EventType.REWIND ->
            if (direction > -1 || direction * 2 < -MAX_SPEED) -1 else direction * 2
        else -> direction
    }

    /**
     * Rewind and speeds above 4 take I frames only, speeds above 2 I and P frames, and up to 2
     * all frames. A paused stream (0) takes I frames.
     */
    fun adjustFramesToSpeed(direction: Int): FrameRequestType = when {
        direction < 0 -> FrameRequestType.i_frame
        direction in 1..2 -> FrameRequestType.all
        direction in 3..4 -> FrameRequestType.i_p_frame
        else -> FrameRequestType.i_frame
    }

    /**
     * Emits whether a close was started; no socket emits false, so callers chained on it go on.
     */
    fun closeWebSocket(webSocket: WebSocket?): Observable<Boolean> =
        Observable.fromCallable { webSocket?.close(NORMAL_CLOSURE, null) ?: false }

    /**
     * A cropped cell is placed by absolute offsets (ZoomableSurfaceView.cropImage), so its
     * surface starts at the top left; any other surface is centred.
     */
    fun adjustSurfaceGravity(surfaceView: ZoomableSurfaceView, cellMetaData: CellMetaData?) {
        // Params of another layout type are replaced by fresh match-parent FrameLayout params,
        // which drops their size and margins.
        val params = surfaceView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A null cell counts as uncropped and is centred.
        params.gravity = if (cellMetaData?.hasValidCrop() == true) Gravity.TOP or Gravity.START else Gravity.CENTER
        // Setting layoutParams again is what makes the view apply the new gravity.
        surfaceView.layoutParams = params
    }

    companion object {
        /**
         * The top forward speed; rewind stops at its negative, -32.
         */
        private const val MAX_SPEED = 32
        /**
         * The WebSocket status code for a normal close.
         */
        private const val NORMAL_CLOSURE = 1000
        /**
         * The blink period at 1x, divided by 1 + log2 of the speed.
         */
        private const val BLINK_PERIOD_MS = 1000.0
        private const val BLINK_ALPHA = 0.2f
    }
}
