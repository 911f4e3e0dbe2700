/*
 * Feeds touches on a dewarping GL surface view to a gesture detector, resetting the listener's
 * zoom or pan baselines when the finger count moves between one and two. setGestureListener must
 * run before any touch, since it initialises both lateinit fields the touch handler reads.
 */
package com.pelriza.searchlight.view.archiver.oncam

import android.content.Context
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.pelriza.searchlight.decode.dewarp.DewarperDemoGestureListener
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.dewarp.DewarperOrientationContract

class OnCamGestureHelper(var contract: DewarperOrientationContract) {

    lateinit var dewarperDemoGestureListener: DewarperDemoGestureListener
    lateinit var gestureDetectorCompat: GestureDetectorCompat
    /**
     * Pointer count of the previous event, used to detect one-to-two and two-to-one finger
     * transitions.
     */
    var touchEventFingerCount: Int = 0


    fun setGestureListener(oncamSurfaceView: DewarperGLSurfaceView, context: Context) {
        dewarperDemoGestureListener = DewarperDemoGestureListener(oncamSurfaceView)
        gestureDetectorCompat = GestureDetectorCompat(context, dewarperDemoGestureListener)
        oncamSurfaceView.setOnTouchListener { _: View?, event: MotionEvent ->

            if (!contract.framesAvailable()) {
                // Returning false leaves the event unconsumed while no frames are available, so no
                // gesture state changes.
                return@setOnTouchListener false
            }

            if (event.action == MotionEvent.ACTION_DOWN) {
                contract.showUI()
            }

            val pointerCount = event.pointerCount

            // Going from one to two fingers restarts the pinch: the distance is reset and zoom
            // starts from the view's current zoom.
            if (touchEventFingerCount == 1 && pointerCount == 2) {
                dewarperDemoGestureListener.initialTwoFingerDistance = -1.0
                dewarperDemoGestureListener.zoomBaseValue = oncamSurfaceView.zoom
            }

            if (touchEventFingerCount == 2 && pointerCount == 1) {
                //set the pan parameters so that pan can be resumed from the new start co-ordinates
                dewarperDemoGestureListener.startX = event.x.toDouble()
                dewarperDemoGestureListener.startY = event.y.toDouble()
                dewarperDemoGestureListener.panBaseValue = oncamSurfaceView.pan
                dewarperDemoGestureListener.tiltBaseValue = oncamSurfaceView.tilt
            }

            touchEventFingerCount = pointerCount

            //Pass the event on to the gesture detector
            gestureDetectorCompat.onTouchEvent(event)

            // The event is consumed whenever frames are available, whatever the detector returned.
            true
        }
    }

}
