package com.pelriza.searchlight.view

import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.GestureDetectorCompat
import com.pelriza.searchlight.connection.ConnectionHelperContract
import com.pelriza.searchlight.connection.webrtc.WebRTCConnectionHelperContract
import com.pelriza.searchlight.decode.dewarp.DewarperDemoGestureListener
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.relays.SurfaceEventBus
import com.pelriza.searchlight.relays.events.SurfaceEventType
import com.pelriza.searchlight.searchlight.archiver.ArchiverUtils
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.video_access.singlevideo.SurfaceEvent
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.soap.DeviceServiceContract
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class SingleVideoView : FrameLayout, VideoGridViewContract, WebRTCConnectionHelperContract, ConnectionHelperContract, DeviceServiceContract, DewarperOrientationContract, ZoomableSurfaceViewContract {
    private val thumbnailDisposable = CompositeDisposable()
    private val archiverUtils = ArchiverUtils()
    private var surfaceViewInit = false
    private var dewarpSurfaceViewInit = false
    private var eventCount = 0
    private var mDetector: GestureDetectorCompat? = null
    private var mDewarperDemoGestureListener: DewarperDemoGestureListener? = null
    private var reInitedControls = false
    private var swipingLocked = false
    var touchEventFingerCount = 0

    enum class ConnectionState {
        CONNECTING,
        DISCONNECTED
    }

    // Dewarper
    /**
     * Adds the dewarper-specific SurfaceView to the layout hierarchy.
     */
    private fun tryToAddDewarpSurfaceView() {
        try {
            Timber.d("Trying to add dewarp (${contract?.getCamera(position)?.cameraLabel}) surface view!")
            if (!dewarpSurfaceViewInit) {
                // Both views are removed before the GL view is added, so it is never added twice
                // and the regular surface does not stay under it.
                removeView(surfaceView)
                removeView(glview)

                addView(glview)
                showGlView()

                glview.setOnTouchListener(OnTouchListener { v, event ->
                    if (swipingLocked) return@OnTouchListener false

                    if (contract?.getCamera(position)?.framesAvailable == false) return@OnTouchListener false

                    if (event != null) {
                        val pointCount = event.pointerCount

                        eventCount++

                        if (event.pointerCount == 2)
                            pointerCount = 2

                        if (event.action == MotionEvent.ACTION_UP) {
                            // A tap counts only if the gesture stayed single-finger and ended
                            // within 15 move events; longer or two-finger gestures are pans or
                            // zooms and must not toggle the UI.
                            if (pointerCount == 1 && eventCount < 15) {
                                contract?.showUI()
                                Timber.d("Showing UI; Pointer count: $pointerCount, action: ${event.action}")
                            } else {
                                Timber.w("Skipping; Pointer count: $pointerCount, action: ${event.action}")
                            }
                            // Per-gesture counters are reset on every ACTION_UP so the next
                            // gesture starts from one finger and zero events.
                            pointerCount = 1
                            eventCount = 0
                        }

                        // Going from one finger to two starts a new pinch, so the listener's zoom
                        // baseline is re-anchored to the current zoom and its distance is marked
                        // unset with -1.
                        if (touchEventFingerCount == 1 && pointCount == 2) {
                            mDewarperDemoGestureListener?.initialTwoFingerDistance = -1.0
                            mDewarperDemoGestureListener?.zoomBaseValue = glview.zoom
                        }

                        // Going from two fingers back to one restarts panning from the current
                        // touch point and the current pan and tilt, so the view does not jump.
                        if (touchEventFingerCount == 2 && pointCount == 1) {
                            mDewarperDemoGestureListener?.startX = event.x
                            mDewarperDemoGestureListener?.startY = event.y
                            mDewarperDemoGestureListener?.panBaseValue = glview.pan
                            mDewarperDemoGestureListener?.tiltBaseValue = glview.tilt
                        }

                        // The finger count is stored after the transition checks above, since they
                        // compare the previous count with the current one.
                        touchEventFingerCount = pointCount
                        // The detector is created only after this listener is attached, but no
                        // touch can arrive before this method returns, so it is set by then.
                        mDetector!!.onTouchEvent(event)

                        return@OnTouchListener true
                    }
                    return@OnTouchListener false
                })

                mDewarperDemoGestureListener = DewarperDemoGestureListener(glview)
                mDetector = GestureDetectorCompat(context, mDewarperDemoGestureListener)

                glview.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        Timber.d("DewarpSurface (${contract?.getCamera(position)?.cameraLabel}) destroyed VSID: ${contract?.getCamera(position)?.videoSessionId}, tag: ${contract?.getCamera(position)?.channelId}")
                        // Teardown runs in this order when the surface goes away, so the
                        // connection, timer, decoder and observers do not outlive the surface.
                        resetFlags()
                        resetArchiveDate()
                        hideGlView()
                        disconnect()
                        clearTimer()
                        clearSurface()
                        clearDecoder()
                        clearVideoGridEventObserving()
                        thumbnailDisposable.clear()
                    }

                    override fun surfaceCreated(holder: SurfaceHolder) {
                        Timber.d("DewarpSurface (${contract?.getCamera(position)?.cameraLabel}) created - isOnCam? $isOnCam - (${holder.surfaceFrame?.width()} x ${holder.surfaceFrame?.height()})  created VSID: ${contract?.getCamera(position)?.videoSessionId}, tag: ${contract?.getCamera(position)?.channelId}, surface: ${holder.surface}")

                        // A surface can be created after the view has left the on-cam state;
                        // everything is torn down and GL_SURFACE_NOT_CREATED is posted, so nothing
                        // connects for a view that is not shown.
                        if (!isOnCam) {
                            Timber.w("DewarpSurface (${contract?.getCamera(position)?.cameraLabel}) exists but the view is not onCam. Resetting the view.")
                            disconnect()
                            clearSurface()
                            clearDecoder()
                            clearVideoGridEventObserving()
                            thumbnailDisposable.clear()
                            SurfaceEventBus.instance.onNext(SurfaceEvent(SurfaceEventType.GL_SURFACE_NOT_CREATED, contract?.getCamera(position)?.archiveDate, position))
                            return
                        }
                        VideoUtils().loadThumbnail(contract?.getCamera(position), position, loader, surfaceView, this@SingleVideoView::hideLoader, context)

                        // The decoder must get the GL surface before connecting, so decoded frames
                        // go to the dewarp view.
                        decodingHelper?.surface = glview.holder.surface

                        showLoader()
                        // Orientation and stream-control events are observed only for recorders
                        // that are not WebRTC-capable.
                        if (!CommandUtils().isDVRWebRTCCapable(contract?.getCamera(position)?.dvr, context)) {
                            observeOrientation()
                            observeStreamControlEvents()
                        }
                        if (contract?.getCamera(position)?.isPTZ ?: false) {
                            observeMotionEvent()
                            observePTZControllerMode()
                        }
                        contract?.validateStreamQualityUniqueness()

                        // Connect only while disconnected
                        if(connectionState == ConnectionState.DISCONNECTED){
                            connectToCamera(keepAspectRatio, caller = "Dewarp Surface's surfaceCreated")
                            checkIfCameraOnline()
                        }else{
                            Timber.w("connectToCamera skipped, not disconnected yet.")
                        }

                        // Pan, tilt and zoom are applied after connecting, so the dewarp view
                        // starts at the cell's saved position.
                        setPanTiltZoomToOncam()
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                })

                lockSurface(false)
                // The flag is set only after setup completes; if an IllegalStateException
                // interrupts setup, the next call tries again.
                dewarpSurfaceViewInit = true
            }
        } catch (e: IllegalStateException) {
            Timber.w(e, "Failed to add dewarp surface!")
        }

        // Controls are added once, and only after the dewarp surface exists; reInitedControls is
        // shared with the regular surface path.
        if (dewarpSurfaceViewInit && !reInitedControls) {
            contract?.getCamera(position)?.let {
                // On-screen zoom and move controls show only when the PTZ mode is not gestures and
                // a control token is stored.
                val showControls = if (UserPreferencesHelper.retrievePTZControlMode(context) != PTZControlMode.GESTURES && UserPreferencesHelper.retrievePTZControlToken(context()).isNotEmpty()) View.VISIBLE else View.GONE
                tryToAddZoomControl(it, showControls)
                tryToAddMoveControl(it, showControls)
            }
            reInitedControls = true
        }
    }

    /**
     * Sets pan, tilt and zoom from the camera's cell metadata.
     */
    private fun setPanTiltZoomToOncam() {
        glview.isSavedView =
                contract?.getCamera(position)?.cellMetaData?.hasValidPTZ() ?: false

        glview.pan = getAdjustedPan()
        glview.tilt = contract?.getCamera(position)?.cellMetaData?.virtualTilt?.toDouble() ?: 0.0
        // Missing virtual zoom falls back to 160, so the computed zoom becomes 160 - 160 = 0; a
        // stored zoom of 40 gives 120, because the view's zoom runs opposite to the metadata
        // value.
        val zoom = contract?.getCamera(position)?.cellMetaData?.virtualZoom?.toDouble() ?: 160.0
        glview.zoom = 160 - zoom
    }

    private fun getAdjustedPan(): Double {
        var pan = contract?.getCamera(position)?.cellMetaData?.virtualPan?.toDouble() ?: 0.0
        if (pan < 0)
            pan += 360
        // Pan is first folded into 0..360, then mirrored around 90: a stored -30 becomes 330 and
        // then 90 - 330 = -240; a stored 30 gives 60.
        pan = 90 - pan
        return pan
    }

    // Regular
    private fun tryToAddSurfaceView() {
        // Gravity is adjusted on every call, even when the surface is already set up, so it
        // follows the cell's current metadata.
        archiverUtils.adjustSurfaceGravity(surfaceView, contract?.getCamera(position)?.cellMetaData)
        try {
            if (!surfaceViewInit) {
                removeView(surfaceView)

                // Any leftover surface, decoder and connection are cleared before the regular
                // surface is added, so nothing from an earlier session stays bound to it.
                clearSurface()
                clearDecoder()
                clearConnection()

                addView(surfaceView)
                surfaceView.contract = this

                lockSurface(false)
                surfaceViewInit = true
            }
        } catch (e: IllegalStateException) {
            Timber.w(e, "Failed to add regular surface!")
        }

        if (!reInitedControls) {
            contract?.getCamera(position)?.let {
                val showControls = if (UserPreferencesHelper.retrievePTZControlMode(context) != PTZControlMode.GESTURES && UserPreferencesHelper.retrievePTZControlToken(context()).isNotEmpty()) View.VISIBLE else View.GONE
                tryToAddZoomControl(it, showControls)
                tryToAddMoveControl(it, showControls)
            }

            // The surface callback is added together with the controls, under the same one-time
            // flag, so it is registered only once.
            addSurfaceViewCallback()
            reInitedControls = true
        }
    }
}
