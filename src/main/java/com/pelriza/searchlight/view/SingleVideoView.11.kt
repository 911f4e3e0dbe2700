package com.pelriza.searchlight.view

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.decode.patch.addPatchesToBitmap
import com.pelriza.searchlight.decode.patch.applyPrivacyPatches
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.enums.StreamControlEvent
import com.pelriza.searchlight.extensions.getVerticalConstraintHeightForAvailableSpaceCalculation
import com.pelriza.searchlight.model.video.PTZ
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.relays.PTZControlModeEventBus
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoViewContract
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class SingleVideoView : FrameLayout, VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {

    private var isPrivacyPatchPresent: Boolean = false

    private var firstRun: Boolean = true
    private var surfaceView: ZoomableSurfaceView? = null
    private var contract: SingleVideoViewContract? = null
    private var controlsContract: SingleVideoControlsContract? = null
    private var decodingHelper: DecoderInterface? = null
    private var position: Int = 0
    private var orientation: Int = 0

    private val motionEventRelay: PublishSubject<PTZ> = PublishSubject.create()

    private val surfaceDisposable: CompositeDisposable = CompositeDisposable()

    private val thumbnailDisposable: CompositeDisposable = CompositeDisposable()

    internal var scaleLock: AtomicBoolean = AtomicBoolean()

    private val archiverUtils: ArchiverUtils = ArchiverUtils()

    private var aRatioBmp: Float = 0.toFloat()

    private fun adjustSurfaceSizeOnOrientationChange() {
        // Patches are read once, before the UI-thread block, keyed by the channelId of the camera
        // at this position; a missing entry becomes an empty list and then no patches are applied.
        val rawPatches = BaseDecoder.patchMap[archiverUtils.retrieveCameraDevice(context, position).channelId]
        val patches = rawPatches as ArrayList<RawPatch>? ?: arrayListOf()

        (context as Activity?)?.runOnUiThread {
            val params = surfaceView!!.layoutParams
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val size = Point()
                /**
                 * Get the size of the default display
                 *
                 */
                (context as Activity).window?.windowManager?.defaultDisplay?.getSize(size)

                val areaWidth: Int = size.x
                val areaHeight: Int = size.y - context.getVerticalConstraintHeightForAvailableSpaceCalculation(controlsContract?.toolbarHeight())

                Timber.i("Orientation changed! $orientation, ($areaWidth by $areaHeight) area size w: $areaWidth, h: $areaHeight, surface size w: ${params.width}, h: ${params.height}")

                // In landscape the height fills the display minus the toolbar allowance and the
                // width follows the bitmap ratio, e.g. height 1000 with aRatioBmp 1.5 gives width
                // 1500.
                params.height = areaHeight
                params.width = (params.height * aRatioBmp).toInt()

                Timber.i("Setting new params to surface: ${params.width} x ${params.height}")

                surfaceView!!.layoutParams = params
                // firstRun is true only for this one setDimensions call and is reset to false
                // right after it.
                firstRun = true
                surfaceView!!.setDimensions(params.width, params.height, 0, 0, areaWidth, areaHeight, orientation, firstRun)
                firstRun = false

                // Cropping runs after the new size is set, because cropImage takes this view's
                // current width and height.
                cropImageIfCellMetaDataArePresent()
                if (patches.isNotEmpty()) {
                    // The callback may run off the UI thread, so the resized params are applied
                    // through runOnUiThread again.
                    applyPrivacyPatches(params.width, params.height, patches) {
                        params.width = it.width
                        params.height = it.height

                        (context as Activity).runOnUiThread { surfaceView!!.layoutParams = params }
                    }
                }
            } else {
                val size = Point()
                /**
                 * Get the size of the default display
                 *
                 */
                (context as Activity).window?.windowManager?.defaultDisplay?.getSize(size)

                val areaWidth: Int = size.x
                val areaHeight: Int = size.y

                Timber.i("Orientation changed! $orientation, ($areaWidth by $areaHeight) area size w: $areaWidth, h: $areaHeight, surface size w: ${params.width}, h: ${params.height}")

                // In portrait the width fills the display and the height follows the ratio, e.g.
                // width 1080 with aRatioBmp 1.5 gives height 720. An aRatioBmp of 0 makes the
                // height overflow to Int.MAX_VALUE.
                params.width = areaWidth
                params.height = (params.width / aRatioBmp).toInt()

                Timber.i("Setting new params to surface: ${params.width} x ${params.height}")

                surfaceView!!.layoutParams = params
                firstRun = true
                surfaceView!!.setDimensions(params.width, params.height, 0, 0, areaWidth, areaHeight, orientation, firstRun)
                firstRun = false

                cropImageIfCellMetaDataArePresent()
                if (patches.isNotEmpty()) {
                    applyPrivacyPatches(params.width, params.height, patches) {
                        params.width = it.width
                        params.height = it.height

                        (context as Activity).runOnUiThread { surfaceView!!.layoutParams = params }
                    }
                }
            }
        }
    }

    /**
     * Method checks for cell meta data while on single view mode and crops the image if the crop is valid
     *
     * @return Returns true if cell meta data is present for the current camera, false otherwise
     */
    private fun cropImageIfCellMetaDataArePresent(): Boolean {
        // A crop happens only when the camera has cell metadata with a valid crop. The return
        // value reports only that metadata is present, so it can be true when no crop was done.
        contract?.getCamera(position)?.let { device ->
            device.cellMetaData?.let { cellMetaData ->
                if (cellMetaData.hasValidCrop()) {
                    val dm = DisplayMetrics()
                    (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
                    surfaceView!!.cropImage(cellMetaData, device, width, height, dm.heightPixels)
                }
            }
        }

        return contract?.getCamera(position)?.cellMetaData != null
    }

    /**
     * Method saves a bitmap of the current video every five seconds
     */
    private fun saveThumbnailEachFiveSeconds() {
        // Runs every 5000 ms until thumbnailDisposable is cleared; a failure in any step ends the
        // stream, because the error handler only logs.
        thumbnailDisposable.add(Observable.interval(5000L, TimeUnit.MILLISECONDS)
                .flatMap { Observable.fromCallable { getSurfaceView().bitmap } }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // An all-zero ARGB_8888 bitmap of the view's size is the reference for "all
                    // black"; sameAs is only true when the captured frame has the same size and
                    // config.
                    val blackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                    if (it != null) {
                        if (blackBitmap.sameAs(it)) {
                            setBlackBitmapCounter(getBlackBitmapCounter() + 1)
                            Timber.d("All black bitmap.")

                            // if we have three black bitmaps - invalidate the view
                            if (getBlackBitmapCounter() == 3) {
                                Timber.i("Three black bitmaps in a row - view must be invalidated.")
                                notifyItemChanged()
                                setBlackBitmapCounter(0)
                            }
                        }

                        // draw the privacy patches of the camera onto the thumbnail
                        val thumbnailBitmapWithPatches = it.addPatchesToBitmap(archiverUtils.retrieveCameraDevice(context, getPosition()).channelId, context, isPrivacyPatchPresent())

                        // The thumbnail is stored under "channelId_dvrId_position"; with no camera
                        // at this position the name holds "null" parts.
                        if (thumbnailBitmapWithPatches != null) {
                            getDecodingHelper()?.saveThumbnail(thumbnailBitmapWithPatches, "${getContract()?.getCamera(getPosition())?.channelId}_${getContract()?.getCamera(getPosition())?.dvr?.id}_${getPosition()}", getContract()?.getCamera(getPosition())?.dvr)
                        }
                    }
                }, { Timber.e(it) }))
    }

    /**
     * Method observes the PTZ control mode and shows or hides the PTZ controls accordingly
     */
    private fun observePTZControllerMode() {
        surfaceDisposable.add(PTZControlModeEventBus.BUS
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    // Mode changes are ignored while no PTZ control token is stored.
                    UserPreferencesHelper.retrievePTZControlToken(context).isNotEmpty()
                }
                .subscribeOn(Schedulers.io())
                .subscribe({
                    getContract()?.getCamera(getPosition())?.let { device ->
                        // the on-screen controls are only shown in joystick mode
                        when (it) {
                            // In gesture mode the zoom and move controls are hidden; in joystick
                            // mode both are shown.
                            PTZControlMode.GESTURES -> {
                                tryToAddZoomControl(device, View.GONE)
                                tryToAddMoveControl(device, View.GONE)
                            }

                            PTZControlMode.JOYSTICK -> {
                                tryToAddZoomControl(device, View.VISIBLE)
                                tryToAddMoveControl(device, View.VISIBLE)
                            }

                        }
                    }
                }, { Timber.e(it) }))
    }

    /**
     * Method observes the incoming motion events coming from gestures on the surfaceview
     */
    private fun observeMotionEvent() {
        // Counts every event that passes the filter and is only logged; it never resets and never
        // drops an event, because the filter always returns true.
        var frequencyLimiter = 0
        surfaceDisposable.add(motionEventRelay
                .observeOn(Schedulers.io())
                .filter {
                    frequencyLimiter++
                    Timber.tag("GESTURE").i("Handling motion event: $it")
                    true
                }
                .subscribeOn(Schedulers.io())
                .subscribe({ ptz ->
                    // an up event that directly follows a down event only replaces the previous event
                    if (ptz.type == 1 && getPreviousPTZ().type == 0) {
                        setPreviousPTZ(ptz)
                        return@subscribe
                    }

                    setPreviousPTZ(ptz)

                    // check if the move is not already triggered by pinch to zoom
                    if (ptz.pan != -1.0f && ptz.tilt != -1.0f && !scaleLock.get()) {

                        Timber.tag("GESTURE").i("Handling ptz pan: ${ptz.pan}, tilt: ${ptz.tilt}! limiter: $frequencyLimiter")

                        getContract()?.getCamera(getPosition())?.let { device ->
                            if (UserPreferencesHelper.retrievePTZControlMode(context) == PTZControlMode.GESTURES) movePTZWithGesture(PointF(ptz.pan, ptz.tilt), device)
                            else movePTZ(PointF(ptz.pan, ptz.tilt), device)

                        } ?: Timber.w("Camera device null!")
                    } else if (ptz.zoom != 0.0f) {
                        Timber.tag("GESTURE").i("Handling ptz zoom: ${ptz.zoom}! limiter: $frequencyLimiter")

                        getContract()?.getCamera(getPosition())?.let { device -> zoomPTZ(device, ptz.zoom) }

                    }
                }, { Timber.e(it) }))
    }

    /**
     * An event is kept when it targets this camera's channelId, or when it is one of the
     * "PTZ_SHOW" and "PTZ_HIDE" events, which carry no channel.
     */
    private fun filterStreamControlEvents(incomingEvent: Pair<String, StreamControlEvent>): Boolean {
        return contract?.getCamera(position)?.channelId == incomingEvent.first
                || incomingEvent.first == "PTZ_SHOW"
                || incomingEvent.first == "PTZ_HIDE"
    }
}
