package com.pelriza.searchlight.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelper
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelper
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.patch.applyPrivacyPatches
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.WebSocket
import org.webrtc.DataChannel
import timber.log.Timber
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SingleVideoView(context: Context) : FrameLayout(context), VideoGridViewContract, WebRTCConnectionHelperContract,
    ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {

    companion object {
        // Shared by all view instances
        private var skipArchiveDateResetUntilNextResolutionReconfiguration = AtomicBoolean(false)
    }

    var position: Int = 0
    var contract: SingleVideoViewContract? = null
    lateinit var surfaceView: ZoomableSurfaceView
    private lateinit var glview: DewarperGLSurfaceView
    private var aRatioBmp: Float = 0.toFloat()
    private var isPrivacyPatchPresent: Boolean = false
    private var bmpWidth: Int = 0
    private var bmpHeight: Int = 0
    private var keepAspectRatio: Boolean = false
    private var firstRun = true
    private val thumbnailDisposable = CompositeDisposable()
    private var connectionHelper: ConnectionHelper? = null

    /**
     * Both fast-forward and rewind speeds are persisted as 0 before connecting, so archive
     * playback starts at normal rate.
     */
    private fun connectArchiveWebRTC(cameraDevice: CameraDevice, skipSetup: Boolean): Disposable {
        UserPreferencesHelper.persistCurrentFastForwardStreamSpeed(0.0, context)
        UserPreferencesHelper.persistCurrentFastRewindStreamSpeed(0.0, context)
        setupConnection(cameraDevice, skipSetup)
        // Falls back to the global DVR when the camera has none. If both are null, the dvr!! below
        // throws.
        val dvr = cameraDevice.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        Timber.tag("WEB_RTC").d("connectArchiveWebRTC - date: "
                + cameraDevice.archiveDate + " VSID: " + contract?.getCamera(position)?.videoSessionId + ", DVR: " + contract?.getCamera(position)?.dvr)
        context?.runOnUIThread { contract?.changeStreamType(true) }
        // Without a video session the DVR must authenticate first, and that is only attempted over
        // an already open data channel. Otherwise the request is logged and dropped.
        if (contract?.getCamera(position)?.videoSessionId.isNullOrEmpty()) {
            val dvrId = dvr!!.id
            val dataChannel = WebRTCConnectionHelper.getWebRTCConnectionHelper().dataChannelMap[dvrId]
            if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
                authenticate(dvrId)
            } else {
                Timber.tag("WEB_RTC").w("Trying to connect archive WebRTC but data channel not open.")
            }
        } else {
            Timber.tag("WEB_RTC").d("Triggering getChannelDetails from grid view: " + dvr + ", wChId: " + contract?.getCamera(position)?.webRTCChannelId)
            // With an existing session, only the channel details are requested again.
            triggerGetChannelDetails(cameraDevice, dvr!!.id)
        }
        // Returns an already completed disposable; the real work above is not tied to it.
        return Observable.empty<WebSocket>().subscribe()
    }

    private fun changeArchiveStreamSpeed(rate: Double) {
        contract?.getCamera(position)?.let { camera ->
            if (isDVRWebRTCCapable(camera.dvr)) {
                Timber.d("WebRTC modifyStream frameRate: $rate")
                WebRTCConnectionHelper.getWebRTCConnectionHelper()
                    .modifyStream(
                        adjustFramesToSpeed(rate),
                        rate.toInt(),
                        camera.webRTCChannelId,
                        camera
                    )
            } else {
                modifyArchiveStream(camera, rate)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ Timber.d("modifyArchiveStream for ${camera.cameraLabel}: $it") }) {
                        Timber.e(it, "modifyArchiveStream failed for ${camera.cameraLabel}")
                    }
            }
        }
    }

    private fun modifyArchiveStream(camera: CameraDevice, rate: Double): Observable<String> {
        // A local copy keeps the null check and the call on the same reference even if the field
        // changes meanwhile. With no helper, the stream is empty and nothing is sent.
        val connectionHelper = connectionHelper
        return connectionHelper?.modifyArchiveStream(adjustFramesToSpeed(rate), camera, camera.streamAddress, rate)
            ?: Observable.empty()
    }

    private fun adjustFramesToSpeed(rate: Double): FrameRequestType {
        val speed = Math.abs(rate)
        when {
            rate < 0.0 -> {
                return FrameRequestType.i_frame
            }
            rate > 0.0 && rate <= 2.0 -> {
                return FrameRequestType.all
            }
            rate > 2.0 && rate <= 4.0 -> {
                return FrameRequestType.i_p_frame
            }
            rate > 4.0 -> {
                return FrameRequestType.i_frame
            }
            else -> return FrameRequestType.i_frame
        }
    }

    private fun drawFrame(bmp: Bitmap, keepAspectRatio: Boolean) {
        // lockCanvas may return null while the surface is not ready. In that case the frame is
        // dropped.
        val canvas = surfaceView.holder.lockCanvas()
        if (canvas != null) {
            // The surface is cleared to transparent first so parts of the previous frame do not
            // remain outside the new drawing.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val halfHeight: Int = surfaceView.height / 2
            val halfWidth: Int = surfaceView.width / 2
            val scaleX: Float = bmp.width.toFloat() / surfaceView.width
            val scaleY: Float = bmp.height.toFloat() / surfaceView.height
            drawOriginal(surfaceView.height, surfaceView.width, halfHeight, halfWidth, canvas, bmp, scaleX, scaleY)
            surfaceView.holder.unlockCanvasAndPost(canvas)
        } else {
            Timber.tag("WEB_RTC").w("Canvas was null!")
        }
    }

    override fun changeSurfaceSize(aRatioBmp: Float, bmpWidth: Int, bmpHeight: Int,
                                   isOnCam: Boolean, startSavingThumbnails: Boolean, cameraLabel: String?,
                                   patchArrayList: ArrayList<RawPatch>) {
        // Callbacks can arrive for a camera no longer shown at this position, so any label
        // mismatch is ignored before touching the layout.
        if (cameraLabel != contract?.getCamera(position)?.cameraLabel) return
        this.bmpWidth = bmpWidth
        this.bmpHeight = bmpHeight
        this.aRatioBmp = aRatioBmp
        // Container aspect ratio. When it is wider than the bitmap's, the fit is by height,
        // otherwise by width.
        val aRatioContainerView = width.toFloat() / height
        val size = Point()
        (context as Activity).getWindow()?.windowManager?.defaultDisplay?.getSize(size)
        val displayWidth = size.x
        val isArchive = contract?.getCamera(position)?.archiveTransactionVideo == true
        val displayHeight = if (isArchive) if (context.isTablet) height else height else height
        val params: ViewGroup.LayoutParams? = surfaceView.layoutParams
        var scaledHeight: Float = displayHeight.toFloat()
        var scaledWidth: Float = displayWidth.toFloat()
        val scaleX: Float = bmpWidth.toFloat() / displayWidth
        val scaleY: Float = bmpHeight.toFloat() / displayHeight
        // Worked example with keepAspectRatio: a 1920x1080 bitmap (ratio 1.78) in a 1200x600
        // container (ratio 2.0) fits by height. scaleY = 1080/600 = 1.8, so the size becomes
        // 1066x600. Without keepAspectRatio the full display size is kept.
        if (aRatioContainerView > aRatioBmp) {
            // A zero scale, from a zero bitmap dimension, skips scaling and leaves the display
            // size, which avoids dividing by zero.
            scaleY.takeIf { it != 0f }?.let { scale ->
                scaledHeight = if (keepAspectRatio) bmpHeight / scale else displayHeight.toFloat()
                scaledWidth = if (keepAspectRatio) bmpWidth / scale else displayWidth.toFloat()
            }
        } else {
            scaleX.takeIf { it != 0f }?.let { scale ->
                scaledHeight = if (keepAspectRatio) bmpHeight / scale else displayHeight.toFloat()
                scaledWidth = if (keepAspectRatio) bmpWidth / scale else displayWidth.toFloat()
            }
        }
        params?.height = scaledHeight.toInt()
        params?.width = scaledWidth.toInt()

        Timber.d("Setting new params to surface - ratio: $aRatioBmp, w: ${params?.width}, h: ${params?.height}")

        if (null != params) {
            // Layout params and surface dimensions may only change on the UI thread. The scaled
            // sizes are captured for use there.
            context?.runOnUIThread {
                surfaceView.layoutParams = params
                contract?.getCamera(position)?.setFramesAvailable(true)
                contract?.getCamera(position)?.let { camera ->
                    contract?.updateCameraReferences(camera, true, "changeSurfaceSize")
                }
                surfaceView.setDimensions(
                    scaledWidth.toInt(),
                    scaledHeight.toInt(),
                    surfaceView.left,
                    surfaceView.top,
                    surfaceView.right,
                    surfaceView.bottom,
                    orientation,
                    firstRun
                )
                // Only the first layout after creation passes firstRun as true to setDimensions.
                firstRun = false
                cropImageIfCellMetaDataArePresent()
                observeTime()
                // Privacy patches are drawn only when the camera has not applied them itself
                if (!isOnCam) {
                    applyPrivacyPatches(
                        scaledWidth.toInt(),
                        scaledHeight.toInt(),
                        patchArrayList
                    ) { bmp -> applyPrivacyPatchResult(scaledWidth, scaledHeight, bmp) }
                } else {
                    hideLoader()
                    hideMessageForUser()
                }
            }
        } else {
            hideLoader()
            hideMessageForUser()
        }

        // This flag is shared by every instance, so a resolution change in any view clears it for
        // all of them.
        skipArchiveDateResetUntilNextResolutionReconfiguration.set(false)
    }

    override fun swapSurfaces() {
        // setDoNotDisconnect is set before the thumbnail subscriptions are cleared and the dewarp
        // view is added, so the connection survives the surface change.
        context?.runOnUIThread {
            setDoNotDisconnect(true)
            thumbnailDisposable.clear()
            tryToAddDewarpSurfaceView()
        }
    }

    override fun changeMountType(mountType: Byte) {
        // Unknown mount codes default to ceiling.
        val type: DewarperGLSurfaceView.OG_CameraMount = when (mountType.toInt()) {
            0 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall
            1 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling
            2 -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Table
            else -> DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling
        }

        // Only wall mounts start panned by 90 degrees; all others start at 0.
        when (type) {
            DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall -> glview.defaultPan = 90.0
            else -> glview.defaultPan = 0.0
        }
    }

    override fun markPrivacyPatch(isPrivacyPatchPresent: Boolean) {
        this.isPrivacyPatchPresent = isPrivacyPatchPresent
    }

    override fun renderImage(
        yBuffer: ByteBuffer,
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        yStride: Int,
        uStride: Int,
        vStride: Int,
        width: Int,
        height: Int
    ) {
        // Frames arriving before the GL view is ready are dropped.
        if (glview.ready) {
            glview.translationZ = -999F
            // The texture upload runs later on the GL thread, so the plane buffers must stay
            // unchanged until that queued event has run.
            glview.queueEvent {
                glview.setNewYUVTextureBufferWithType(
                    DewarperGLSurfaceView.OG_PixelFormat.OG_PIX_FMT_YUV420P,
                    width,
                    height,
                    yBuffer,
                    yStride,
                    uBuffer,
                    uStride,
                    vBuffer,
                    vStride
                )
            }
            glview.drawView()
            glview.translationZ = -999F
        }
    }

}
