package com.pelriza.searchlight.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.PTZ
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.CameraDeviceCallback
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.github.controlwear.virtual.joystick.android.JoystickView
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

// Shared by all SingleVideoView instances
private var isJPEG = false

/**
 * One view shows a single camera stream, forwards privacy patch and UI calls to its contract, and
 * shows a zoom joystick for PTZ cameras.
 */
class SingleVideoView : FrameLayout, VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {

    internal lateinit var messageForUser: TextView
    private lateinit var surfaceView: ZoomableSurfaceView
    private lateinit var zoomControl: JoystickView

    private var keepAspectRatio: Boolean = false
    private var isOnCam = false
    private var pointerCount: Int = 0
    private var orientation: Int = 0
    private var eventCount: Int = 0
    private var position: Int = 0
    private var decodingHelper: DecoderInterface? = null
    private var nullPacketCounter: Int = 0

    private var closeStreamReceived = false
    private var isPaused: AtomicBoolean? = null
    private var pausedScreenshotPath: String? = null
    private var previousPTZ: PTZ? = null

    private var swipingLocked: Boolean = false

    private var contract: SingleVideoViewContract? = null
    private var controlsContract: SingleVideoControlsContract? = null
    private var callback: CameraDeviceCallback? = null

    private lateinit var currentEvent: VideoGridEventType

    /* startregion getters & setters */
    fun getCurrentEvent(): VideoGridEventType {
        // This throws if read before setCurrentEvent, because the field is lateinit.
        return currentEvent
    }

    fun setCurrentEvent(currentEvent: VideoGridEventType) {
        this.currentEvent = currentEvent
    }

    /**
     * This is null until setPaused; callers share the AtomicBoolean they pass in rather than a
     * copy.
     */
    fun isPaused(): AtomicBoolean? {
        return isPaused
    }

    fun setPaused(paused: AtomicBoolean) {
        isPaused = paused
    }

    fun getPausedScreenshotPath(): String? {
        return pausedScreenshotPath
    }

    fun setPausedScreenshotPath(pausedScreenshotPath: String) {
        this.pausedScreenshotPath = pausedScreenshotPath
    }

    fun getPreviousPTZ(): PTZ? {
        return previousPTZ
    }

    fun setPreviousPTZ(previousPTZ: PTZ) {
        this.previousPTZ = previousPTZ
    }

    fun getCloseStreamReceived(): Boolean {
        return closeStreamReceived
    }

    fun setCloseStreamReceived(closeStreamReceived: Boolean) {
        this.closeStreamReceived = closeStreamReceived
    }

    fun getNullPacketCounter(): Int {
        return nullPacketCounter
    }

    fun setNullPacketCounter(packetCounter: Int) {
        this.nullPacketCounter = packetCounter
    }

    fun getDecodingHelper(): DecoderInterface? {
        return decodingHelper
    }

    fun setDecodingHelper(decodingHelper: DecoderInterface?) {
        this.decodingHelper = decodingHelper
    }

    fun getEventCount(): Int {
        return eventCount
    }

    fun setEventCount(eventCount: Int) {
        this.eventCount = eventCount
    }

    fun getPointerCount(): Int {
        return pointerCount
    }

    fun setPointerCount(pointerCount: Int) {
        this.pointerCount = pointerCount
    }

    fun getSwipingLocked(): Boolean {
        return swipingLocked
    }

    fun setSwipingLocked(swipingLocked: Boolean) {
        this.swipingLocked = swipingLocked
    }

    fun getControlsContract(): SingleVideoControlsContract? {
        return controlsContract
    }

    fun setControlsContract(controlsContract: SingleVideoControlsContract?) {
        this.controlsContract = controlsContract
    }

    fun getContract(): SingleVideoViewContract? {
        return contract
    }

    fun setContract(contract: SingleVideoViewContract?) {
        this.contract = contract
    }

    fun getCallback(): CameraDeviceCallback? {
        return callback
    }

    fun setCallback(callback: CameraDeviceCallback?) {
        this.callback = callback
    }

    fun getPosition(): Int {
        return position
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun getOrientation(): Int {
        return orientation
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun getKeepAspectRatio(): Boolean {
        return keepAspectRatio
    }

    fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        this.keepAspectRatio = keepAspectRatio
    }
    /* endregion */

    /* startregion initialization */
    private fun tryToAddZoomControl(camera: CameraDevice, visibility: Int = View.GONE) {
        if (camera.isPTZ) {
            this.controlsContract?.showOrHidePTZControlModeDropDownMenu(View.VISIBLE)
            if (UserPreferencesHelper.retrievePTZControlMode(context) === PTZControlMode.JOYSTICK) {
                try {
                    // Removing first keeps a repeat call from adding the same child twice; addView
                    // still throws IllegalStateException if zoomControl belongs to another parent,
                    // which is caught below.
                    removeView(zoomControl)
                    addView(zoomControl)
                    zoomControl.apply {
                        setOnMoveListener { angle, strength ->
                            Timber.d("Zoom strength: $strength, angle: $angle")
                            // Angles 1 to 179 zoom in and 181 to 359 zoom out by a fixed 0.25
                            // step, whatever the strength; 0 and 180 do nothing.
                            if (angle in 1..179) {
                                zoomPTZ(camera, 0.25f)
                            } else if (angle in 181..359) {
                                zoomPTZ(camera, -0.25f)
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    Timber.w("Failed to add zoomControl")
                }
            }
            // Visibility is set even when the joystick mode is not chosen or the add failed, and
            // it defaults to GONE.
            zoomControl.visibility = visibility
        } else {
            // Non-PTZ cameras hide the control-mode menu and never get a joystick listener.
            this.controlsContract?.showOrHidePTZControlModeDropDownMenu(View.GONE)
            Timber.w("Camera not PTZ! zoom")
        }
    }

    override fun showUI() {
        contract?.showUI()
    }

    override fun scalePrivacyPatch(scale: Float, width: Int, height: Int) {
        // Privacy patches are only scaled or moved when the stream is neither on-camera nor JPEG;
        // isJPEG is file-level, so one view's value affects every instance.
        if (!isOnCam && !isJPEG) {
            contract?.scalePrivacyPatch(scale, width, height)
        }
    }

    override fun movePrivacyPatchContainer(distanceX: Float, distanceY: Float) {
        if (!isOnCam && !isJPEG) {
            contract?.movePrivacyPatchContainer(distanceX, distanceY)
        }
    }

    override fun refreshPatch() {
        if (!isOnCam && !isJPEG) {
            // This reapplies the patch with the surface's current scale and size.
            contract?.scalePrivacyPatch(
                surfaceView.scale,
                surfaceView.getWidth(),
                surfaceView.getHeight()
            )
        }
    }

    /**
     * This is only the id handed out just before the current one when ids were issued by
     * validWebRTCChannelId, and it gives -2 while the shared counter is still -1.
     */
    private val previousWebRTCChannelId: Int
        get() = VideoGridView.globalWebRTCChannelId - 1

    private val currentWebRTCChannelId: Int
        get() = VideoGridView.globalWebRTCChannelId

    private val validWebRTCChannelId: Int
        get() {
            // First use: start from the camera's channel id, or 66 if there is none
            if (VideoGridView.globalWebRTCChannelId == -1) {
                // Only the first read after a reset to -1 seeds the shared id, from the camera at
                // this view's position, or 66 when there is no contract, no camera or no id. Later
                // reads add one first, so a seed of 66 yields 66, then 67, then 68.
                VideoGridView.globalWebRTCChannelId = contract?.getCamera(position)?.webRTCChannelId ?: 66
                return VideoGridView.globalWebRTCChannelId
            } else {
                // Every read of validWebRTCChannelId advances the shared counter, so reading it
                // twice for one connection consumes two ids.
                VideoGridView.globalWebRTCChannelId += 1
                return VideoGridView.globalWebRTCChannelId
            }
        }

    /**
     *  Add the surfaceView, the progressBar(loader) and the message for the user.
     */
    fun addViews() {
        // The order sets the child stacking: surface at the bottom, then the loader, then the
        // message on top.
        tryToAddSurfaceView()
        tryToAddLoader()
        tryToAddMessageForUser()
    }

    /**
     * Tries to add a textView to this view for displaying messages to the user
     */
    private fun tryToAddMessageForUser() {
        try {
            // Removing before adding lets this run more than once without a duplicate child.
            removeView(messageForUser)
            addView(messageForUser)
        } catch (e: Exception) {
            // If the message view cannot be added, the stream is disconnected, so the user is
            // never left with a video that has no way to show status.
            Timber.w(e, "Failed to add message for user textView")
            disconnect()
        }
    }
}
