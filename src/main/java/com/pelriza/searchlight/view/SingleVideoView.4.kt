package com.pelriza.searchlight.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.PTZ
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.github.controlwear.virtual.joystick.android.JoystickView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class SingleVideoView(context: Context) : FrameLayout(context), VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {

    private var orientation: Int = 0

    private var surfaceView: ZoomableSurfaceView

    private var controlsContract: SingleVideoControlsContract? = null
    private var contract: SingleVideoViewContract? = null

    private var keepAspectRatio: Boolean = false
    private var isPrivacyPatchPresent: Boolean = false

    private val textOverlayRelay: PublishSubject<String>

    private val surfaceDisposable: CompositeDisposable
    private val connectionDisposable: CompositeDisposable

    private var firstRun = true

    // Last touch position; -1 when no touch is active
    private var lastX = -1f
    private var lastY = -1f

    private var diffX = -1f
    private var diffY = -1f

    private var zoomControl = JoystickView(context)
    private var moveControl = JoystickView(context)

    override val webRTCChannelId: Int
        get() {
            Timber.d("Current WebRTCChannelId id is: ${getCurrentWebRTCChannelId()}")
            // In archive mode the previous channel id is returned, while the log line always
            // prints the current one.
            return if (isArchive()) getPreviousWebRTCChannelId()
            else getCurrentWebRTCChannelId()
        }

    private fun takeControlOverPTZError(o: Throwable) {
    }

    private fun releasePTZError(o: Throwable) {
    }

    private fun performPTZMoveError(o: Any?) {
    }

    private fun performPTZMoveFailed(cameraDevice: CameraDevice, o: Throwable) {
    }

    private fun zoomPTZError(o: Any?) {
    }

    private fun zoomPTZFailed(cameraDevice: CameraDevice, o: Throwable) {
    }

    fun takeControlOverPTZ() {
        contract?.getCamera(position)?.let { camera ->
            if (CommandUtils().isDVRWebRTCCapable(camera.dvr, context)) {
                WebRTCConnectionHelper.getWebRTCConnectionHelper()
                    .ptzTakeControl(camera, camera.webRTCChannelId)
            } else {
                connectionHelper?.let { connectionHelper ->
                    val connection = connectionHelper.takeControlOverPTZ(camera, camera.ptzDomeIdentifier)
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())

                    // The token is saved only after a successful response, which is what later
                    // gates PTZ gestures and control visibility.
                    surfaceDisposable.add(connection.subscribe(
                        { response ->
                            Timber.i("Take Control response received")
                            showPTZControls()
                            UserPreferencesHelper.persistPTZControlToken(response, context)
                        },
                        { o -> takeControlOverPTZError(o) }
                    ))
                }
            }
        }
    }

    fun releasePTZ() {
        contract?.getCamera(position)?.let { camera ->
            UserPreferencesHelper.retrievePTZControlToken(context).takeIf { it.isNotEmpty() }?.let { token ->
                if (isDVRWebRTCCapable(camera.dvr)) {
                    WebRTCConnectionHelper.getWebRTCConnectionHelper()
                        .ptzReleaseControl(camera, token, camera.webRTCChannelId)
                } else {
                    connectionHelper?.let { connectionHelper ->
                        val connection = connectionHelper.releaseControlOfPTZ(camera, token)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())

                        connectionDisposable.add(connection.subscribe(
                            { response ->
                                hidePTZControls()
                                Timber.i("Release Control response: $response")
                            },
                            { o -> releasePTZError(o) }
                        ))
                    }
                }
                // This runs as soon as a token exists, without waiting for the release response,
                // so the controls hide and the stored token is cleared even if the release call
                // fails.
                hidePTZControls()
                // An empty token stands for "no control held". The touch listener and
                // showPTZControls both check for an empty token.
                UserPreferencesHelper.persistPTZControlToken("", context)
            }
        }
    }

    private fun movePTZWithGesture(pointF: PointF, cameraDevice: CameraDevice) {
        Timber.tag("GESTURE").i("Diff on x axis: ${pointF.x}, y axis: ${pointF.y}")

        // Pan and tilt are the drag distance as a fraction of the surface size, so a 540 px
        // horizontal drag on a 1080 px wide surface gives pan 0.5.
        val pan = pointF.x / surfaceView.width
        val tilt = pointF.y / surfaceView.height

        Timber.tag("GESTURE").i("Pan: $pan")
        Timber.tag("GESTURE").i("Tilt: $tilt")

        // Both values are negated so the camera moves against the drag, making the image follow
        // the finger.
        performPTZMove(cameraDevice, pan = -pan, tilt = -tilt)
    }

    private fun movePTZ(pointF: PointF, cameraDevice: CameraDevice) {
        val surfaceViewXMiddle = moveControl.width.toFloat() / 2
        val surfaceViewYMiddle = moveControl.height.toFloat() / 2
        Timber.i("Clicked on x: ${pointF.x}, y: ${pointF.y}")
        Timber.i("Surface middle is: ($surfaceViewXMiddle,$surfaceViewYMiddle)")

        // Offsets are measured from the joystick's centre, so a touch at the middle gives zero pan
        // and zero tilt.
        val relativeX = pointF.x - surfaceViewXMiddle
        val relativeY = pointF.y - surfaceViewYMiddle

        // Dividing by the half-size maps each edge of the joystick to -1 or 1; on a 200 px wide
        // control, a touch at x = 150 gives relativeX 50 and pan 0.5.
        val pan = relativeX / surfaceViewXMiddle
        val tilt = relativeY / surfaceViewYMiddle

        Timber.i("Pan: $pan, relativeX: $relativeX")
        Timber.i("Tilt: ${tilt}, relativeX: $relativeY")

        performPTZMove(cameraDevice, pan = pan, tilt = tilt)
    }

    /**
     * Tilt is negated before it is sent on both paths, because screen y grows downward.
     */
    private fun performPTZMove(cameraDevice: CameraDevice, pan: Float, tilt: Float) {
        connectionHelper?.let { connectionHelper ->
            if (isDVRWebRTCCapable(cameraDevice.dvr)) {
                val token = UserPreferencesHelper.retrievePTZControlToken(context)
                // On the WebRTC path zoom is sent as 0, so this call only pans and tilts.
                WebRTCConnectionHelper.getWebRTCConnectionHelper().ptzMove(
                    cameraDevice, token, pan, -tilt, 0f, cameraDevice.webRTCChannelId)
            } else {
                val connection = connectionHelper.movePTZ(cameraDevice, pan, -tilt, 0f)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

                // The first handler runs on success with the response, and the second runs on
                // failure.
                surfaceDisposable.add(connection.subscribe(
                    { o -> performPTZMoveError(o) },
                    { o -> performPTZMoveFailed(cameraDevice, o) }
                ))
            }
        }
    }

    private fun zoomPTZ(cameraDevice: CameraDevice, zoomLevel: Float) {
        if (isDVRWebRTCCapable(cameraDevice.dvr)) {
            val token = UserPreferencesHelper.retrievePTZControlToken(context)
            // Zoom goes through the same ptzMove call with pan and tilt held at 0, so it does not
            // move the view.
            WebRTCConnectionHelper.getWebRTCConnectionHelper().ptzMove(
                cameraDevice, token, 0f, 0f, zoomLevel, cameraDevice.webRTCChannelId)
        } else {
            connectionHelper?.let { connectionHelper ->
                val connection = connectionHelper.zoomPTZ(cameraDevice, zoomLevel)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

                surfaceDisposable.add(connection.subscribe(
                    { o -> zoomPTZError(o) },
                    { o -> zoomPTZFailed(cameraDevice, o) }
                ))
            }
        }
    }

    private fun tryToAddLoader() {
        try {
            // The loader is removed first so that adding it again does not fail when it already
            // has this view as its parent.
            removeView(loader)
            addView(loader)
        } catch (e: IllegalStateException) {
            Timber.w("Failed to add loader")
        }
    }

    private fun tryToAddMoveControl(cameraDevice: CameraDevice, visibility: Int = View.GONE) {
        if (cameraDevice.isPTZ) {
            Timber.d("isPTZ")
            controlsContract?.showOrHidePTZControlModeDropDownMenu(View.VISIBLE)
            when (UserPreferencesHelper.retrievePTZControlMode(context)) {
                PTZControlMode.GESTURES -> {
                    surfaceView.setOnTouchListener { view, event ->
                        val token = UserPreferencesHelper.retrievePTZControlToken(context())
                        // Without a PTZ control token, touches are not consumed, so they fall
                        // through to the surface's own handling.
                        if (token == null || token.isEmpty()) {
                            return@setOnTouchListener false
                        }

                        // The mode is read again on every event because the listener stays
                        // attached after the user switches mode.
                        when (UserPreferencesHelper.retrievePTZControlMode(context)) {
                            PTZControlMode.GESTURES -> {
                                scaleDetector.onTouchEvent(event)
                                gestureDetector.onTouchEvent(event)

                                // The touch anchor is reset on lift only when no pinch is in
                                // progress, so a drag after a pinch starts from a fresh point.
                                if (!scaleLock.get()
                                    && event?.action == MotionEvent.ACTION_UP
                                ) {
                                    lastX = -1f
                                    lastY = -1f
                                }

                                return@setOnTouchListener true
                            }
                            else -> {

                            }
                        }

                        false
                    }
                    moveControl.visibility = visibility
                }
                else -> {
                    try {
                        // The control is removed and added again so it ends up last and drawn on
                        // top, and so addView does not throw because it already has a parent.
                        removeView(moveControl)
                        addView(moveControl)

                        moveControl.setOnTouchListener { _, event ->
                            when (event?.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    lastX = event.x
                                    lastY = event.y

                                    // Raw joystick coordinates are sent on the relay. They are
                                    // turned into pan and tilt relative to the centre only when
                                    // the PTZ move is performed.
                                    motionEventRelay.onNext(PTZ().apply {
                                        this.type = 1
                                        this.pan = lastX
                                        this.tilt = lastY
                                        this.zoom = 0f
                                    })
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    lastX = event.x
                                    lastY = event.y

                                    motionEventRelay.onNext(PTZ().apply {
                                        this.type = 1
                                        this.pan = lastX
                                        this.tilt = lastY
                                        this.zoom = 0f
                                    })
                                }
                                // On lift both the position and the drag difference go back to -1,
                                // the "no touch" value.
                                MotionEvent.ACTION_UP -> {
                                    lastX = -1f
                                    lastY = -1f
                                    diffX = -1f
                                    diffY = -1f
                                }
                            }

                            // Returning false leaves the event unconsumed even though it was
                            // handled here.
                            false
                        }
                        moveControl.visibility = visibility
                    } catch (e: IllegalStateException) {
                        Timber.w("Failed to add zoomControl")
                    }
                }
            }
        } else {
            controlsContract?.showOrHidePTZControlModeDropDownMenu(View.GONE)
            Timber.w("Camera not PTZ! move")
        }
    }

    override fun orientation(): Int {
        return orientation
    }

    override fun framesAvailable(): Boolean {
        return contract?.getCamera(position)?.framesAvailable == true
    }

    override fun showLockIcon() {
        contract?.showLockIcon()
    }

    override fun onMJPEGAvailable() {
        isJPEG = true
        contract?.showLockIcon(false)
        // MJPEG streams get a fixed maximum zoom of 3.
        surfaceView.maxScale = MAX_SCALE_MJPEG.toFloat()
        contract?.hidePrivacyPatchLayer()
        val camera = contract?.getCamera(position)
        camera?.framesAvailable = true
        contract?.getCamera(position)?.let { cameraDevice ->
            contract?.updateCameraReferences(cameraDevice, true, "onMJPEGAvailable")
        }
        hideLoader()
        hideMessageForUser()
        saveThumbnailEachFiveSeconds()
        // firstRun stays true until the first MJPEG stream becomes available.
        firstRun = false
    }

    override fun onPausedOnCamSnapshot(path: String) {
        // The snapshot path is stored before pausing so the pause handling can show it.
        pausedScreenshotPath = path
        onPause()
    }

    override fun onDecodedFrame(bitmap: Bitmap?, isOnCam: Boolean, isPrivacyPatchPresent: Boolean, isCodecSupported: Boolean) {
        this.isPrivacyPatchPresent = isPrivacyPatchPresent
        contract?.getCamera(position)?.setPrivacyPatched(isPrivacyPatchPresent)

        // An unsupported codec stops the stream and shows a warning, and the frame is dropped.
        if (!isCodecSupported) {
            messageForUser.text = context.getString(com.pelriza.searchlight.R.string.codec_not_supported_warning)
            messageForUser.visibility = View.VISIBLE
            disconnect()
            hideLoader()
        } else if (bitmap != null) {
            drawFrame(bitmap, keepAspectRatio)
        }
    }

    override fun context(): Context {
        return context
    }

    override fun onTextOverlay(textOverlay: String) {
        textOverlayRelay.onNext(textOverlay)
    }

    override fun showPTZControls() {
        contract?.getCamera(position)?.let {
            context?.run {
                runOnUIThread {
                    var visibility = View.GONE

                    // Button controls are shown only outside gesture mode and only while a control
                    // token is held; in every other case they stay GONE.
                    if (UserPreferencesHelper.retrievePTZControlMode(context) != PTZControlMode.GESTURES
                        && UserPreferencesHelper.retrievePTZControlToken(context()).isNotEmpty()
                    ) {
                        visibility = View.VISIBLE
                    }


                    // This runs on the UI thread because it adds views and sets touch listeners.
                    tryToAddZoomControl(it, visibility)
                    tryToAddMoveControl(it, visibility)
                }
            }
        }

    }

    override fun hidePTZControls() {
        context?.let {
            it.runOnUIThread {
                moveControl.visibility = View.GONE
                zoomControl.visibility = View.GONE
            }
        }
    }

    override fun onNullPacket() {
        checkNullPacketsAmount()
    }

    override fun notifyItemChanged() {
        contract?.notifyItemChanged()
    }

    override fun notifyDecoderInitFailed() {
        showDecoderFailedToInit("Decoder init failed.")
    }

    override fun increaseDecoderFailureCounter() {
        decoderFailureCount++
    }

    override fun getDecoderFailureCounter(): Int {
        return decoderFailureCount
    }

    override fun reAuthorizeFallback() {
        Timber.w("Triggering re-auth.")
        contract?.getCamera(position)?.let { camera ->
            camera.dvr?.let {
                // Session ids for the recorder are cleared before re-authorising, so new ones are
                // requested.
                wipeRecorderSessionIds(it)
            }
        }
        contract?.reAuthorize()
    }

    private var decoderFailureCount = 0

    companion object {
        /**
         * These live in the companion object, so their value is shared by every SingleVideoView
         * instance.
         */
        private var isJPEG = false

        private var isArchive = AtomicBoolean(false)

        private const val MAX_SCALE_MJPEG = 3
    }

    lateinit var messageForUser: TextView

    private lateinit var loader: View

    private var position: Int = 0

    private var connectionHelper: ConnectionHelper? = null

    private lateinit var motionEventRelay: PublishSubject<PTZ>

    private var pausedScreenshotPath: String? = null

    lateinit var scaleLock: AtomicBoolean

    private lateinit var gestureDetector: GestureDetectorCompat
    private lateinit var scaleDetector: ScaleGestureDetector
}
