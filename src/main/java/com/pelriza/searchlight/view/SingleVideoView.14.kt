package com.pelriza.searchlight.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelriza.searchlight.R
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.patch.addPatchesToBitmap
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class SingleVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr),
        ZoomableSurfaceViewContract, VideoGridViewContract,
        WebRTCConnectionHelperContract, DeviceServiceContract,
        ConnectionHelperContract, DewarperOrientationContract {

    companion object {
        var isJPEG = false
        var isArchive = AtomicBoolean(false)
        var skipArchiveDateResetUntilNextResolutionReconfiguration = AtomicBoolean(false)
    }

    private lateinit var surfaceView: ZoomableSurfaceView
    private lateinit var glview: DewarperGLSurfaceView
    private var lastFrameTime: String? = null
    private lateinit var isPaused: AtomicBoolean
    private lateinit var pausedScreenshotPath: String
    private val connectionDisposable: CompositeDisposable = CompositeDisposable()
    private val archiverUtils: ArchiverUtils
    private val audioSupporting: AudioSupporting
    private var decodingHelper: DecoderInterface? = null
    private var isOnCam = false
    var isPrivacyPatchPresent = false
        private set
    private var messageShouldBeHidden = false
    private var swipingLocked = false
    private var firstRun = true
    internal lateinit var messageForUser: TextView

    var contract: SingleVideoViewContract? = null

    fun takeScreenshot(onScreenshotTaken: (String) -> Unit) {
        decodingHelper?.let { d ->
            if (isOnCam) {
                // While paused, a previously saved paused frame is reused instead of asking the
                // decoder for a new capture; an empty path means none was saved yet.
                if (!isPaused.get() || pausedScreenshotPath.isEmpty()) {
                    d.setScreenshotRequested(true)
                } else {
                    onScreenshotTaken(pausedScreenshotPath)
                }
            } else {
                // The bitmap is read and patched on the io scheduler and the result is delivered
                // on the main thread; adding it to connectionDisposable lets it be cancelled with
                // the view's other work.
                connectionDisposable.add(Observable.fromCallable {
                    surfaceView.bitmap
                }
                        .flatMap { bitmap ->
                            bitmap.addPatchesToBitmap(
                                    archiverUtils.retrieveCameraDevice(context, position).channelId,
                                    context,
                                    isPrivacyPatchPresent
                            )?.let { b ->
                                d.saveScreenshot(
                                        System.currentTimeMillis().toString(),
                                        b
                                )
                            }
                                    ?: Observable.empty()

                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { onScreenshotTaken(it) },
                                { Timber.e(it) }
                        )
                )
            }
        }
    }

    fun shareScreenshot(path: String) {
        val frameTime = lastFrameTime
        // Sharing prefers the paused frame over the given path, matching what takeScreenshot
        // handed out while paused.
        if (isPaused.get() && pausedScreenshotPath.isNotEmpty()) {
            decodingHelper?.shareScreenshot(
                    pausedScreenshotPath,
                    "${(contract?.getCamera(position)?.cameraLabel) ?: ""} $frameTime"
            )
        } else {
            decodingHelper?.shareScreenshot(
                    path,
                    "${(contract?.getCamera(position)?.cameraLabel) ?: ""} $frameTime"
            )
        }
    }

    var position: Int = 0

    fun isPTZ(): Boolean {
        return contract?.getCamera(position)?.isPTZ ?: false
    }

    /**
     * Archive mode is derived from the camera having an archive date, independent of the isArchive
     * flag in the companion object.
     */
    fun isArchive(): Boolean {
        return contract?.getCamera(position)?.archiveDate != null
    }

    fun lockSurface(lock: Boolean) {
        // swipingLocked is the inverse of lock: a locked surface allows swiping, an unlocked
        // (zoomable) one does not.
        swipingLocked = !lock
        Timber.d("set is locked - lock? $lock, isPTZ? $" + isPTZ())
        // Unlocking resets zoom, but not on the first run, when there is no prior image state to
        // reset.
        if (!lock && !firstRun) {
            if (isOnCam) {
                glview.resetImage()
            } else if (!cropImageIfCellMetaDataArePresent()) {
                surfaceView.resetImage()
            }
        }
        // PTZ cameras keep the surface locked even when unlocking is requested, so gestures are
        // not taken as zoom.
        surfaceView.isLocked = !lock || isPTZ()
    }

    var nullPacketCounter: Int = 0
        private set

    // Shows the unavailable message once null packets keep arriving after the stream was reached without any frames.
    private fun checkNullPacketsAmount() {
        if (contract?.getCamera(position)?.streamReached == true) {
            // Null packets count only after the stream was reached, so those arriving during
            // connection setup are ignored.
            nullPacketCounter++
        }
        // One null packet is tolerated; from the second one on, with no frames available, the
        // unavailable message is shown each time.
        if (nullPacketCounter > 1 && contract?.getCamera(position)?.framesAvailable == false) {
            context?.runOnUIThread {
                showCameraNotAvailable("$nullPacketCounter null packets ${contract?.getCamera(position)?.channelId}")
            }
        }
    }

    private fun showCameraNotAvailable(message: String) {
        // The loader is hidden even when the message is suppressed, so loading never spins
        // forever.
        if (!messageShouldBeHidden) {
            Timber.d("Camera is not available: $message.")
            context?.let {
                it.runOnUIThread {
                    messageForUser?.let { textView ->
                        textView.text = context.getString(R.string.camera_unavailable)
                        textView.visibility = View.VISIBLE
                    }
                }
            }
        }
        hideLoader()
    }

    private fun showDecoderFailedToInit(message: String) {
        Timber.d("Camera is not available: $message.")
        context?.let {
            it.runOnUIThread {
                messageForUser?.let { textView ->
                    textView.text =
                            context.getString(R.string.decoder_init_failed)
                    textView.visibility = View.VISIBLE
                }
            }
        }

        hideLoader()
    }

    /**
     * Unlike the other message helpers, this leaves the loader as it is.
     */
    private fun showArchiveVideoIsNotAvailable() {

        Timber.w("Archive video is not available.")
        context?.run {
            context?.runOnUIThread {
                messageForUser?.run {
                    text = getString(R.string.archive_video_unavailable)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    enum class ConnectionState {
        CONNECTING,
        DISCONNECTED
    }

    internal fun hideMessageForUser() {
        context?.runOnUIThread {
            messageForUser?.visibility = View.INVISIBLE

        }
    }

    fun resetImageSize() {
        if (isOnCam) {
            glview.resetImage()
        }
    }

    override fun onDetachedFromWindow() {
        // The audio scope is cancelled before the superclass detaches, so no audio work outlives
        // the view.
        audioSupporting.cancelAudioCoroutineScope()
        super.onDetachedFromWindow()
    }

    override fun onDataChannelOpened(camera: CameraDevice) {

    }

}
