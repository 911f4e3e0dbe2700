/*
 * Turns touch gestures into pan, tilt and zoom changes on a DewarperGLSurfaceView, redrawing it
 * after each change. onDown records the touch start point and snapshots the view's pan, tilt and
 * zoom. onScroll then applies the total travel since that point to the snapshot, so a drag sets an
 * absolute offset rather than adding per-event deltas. One finger pans and tilts, and two fingers
 * pinch-zoom. A double tap zooms in and moves the view toward the tapped point, and a fling keeps
 * panning on a background thread while slowing down. The double tap stores a timestamp that
 * single-tap handling reads.
 */
package com.pelriza.searchlight.decode.dewarp

import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords

import kotlin.math.sqrt

import timber.log.Timber

class DewarperDemoGestureListener(private val dewarperGLSurfaceView: DewarperGLSurfaceView) : GestureDetector.SimpleOnGestureListener() {

    var startX: Double = 0.0
    var startY: Double = 0.0
    var panBaseValue: Double = 0.0
    var tiltBaseValue: Double = 0.0
    var zoomBaseValue: Double = 0.0

    /**
     * A negative value means no pinch baseline yet; onDown resets it to -1, and the first
     * two-finger scroll stores the finger spacing here.
     */
    var initialTwoFingerDistance = -1.0

    private var lastDoubleTapTime: Long = 0

    /**
     * Seeds pan and tilt from the view so they have values before the first onDown; zoomBaseValue
     * stays 0 until then.
     */
    init {
        this.panBaseValue = dewarperGLSurfaceView.pan
        this.tiltBaseValue = dewarperGLSurfaceView.tilt
    }

    override fun onDown(e: MotionEvent): Boolean {
        Timber.v("DewarperDemoGestureListener.onDown")
        this.startX = e.x.toDouble()
        this.startY = e.y.toDouble()

        this.panBaseValue = this.dewarperGLSurfaceView.pan
        this.tiltBaseValue = this.dewarperGLSurfaceView.tilt
        this.zoomBaseValue = this.dewarperGLSurfaceView.zoom
        this.initialTwoFingerDistance = -1.0

        // Returning true claims the gesture, so GestureDetector keeps delivering scroll, fling and
        // tap callbacks for it.
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        Timber.v("DewarperDemoGestureListener.onScroll")

        val numPointers = e2.pointerCount
        Timber.i("Pointer count: %s", e2.pointerCount)
        when (numPointers) {
            1 -> {
                // Scrolling with one finger.
                val multiplierForPan = if (dewarperGLSurfaceView.cameraMount == DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling) -1.0 else 1.0
                val zoomVal = dewarperGLSurfaceView.zoom
                // Gives degrees moved per pixel: zoom/360 times 1024/width. For example, zoom 90
                // on a 1024-wide view gives 0.25, so a 100 px drag pans 25 degrees.
                val normalizedZoom = zoomVal / 360.0
                val smallerScreenDimension = 1024.0 / dewarperGLSurfaceView.width
                val scaledZoom = normalizedZoom * smallerScreenDimension

                val totalScrollX = e2.x - this.startX
                val totalScrollY = e2.y - this.startY
                var newPan = multiplierForPan * scaledZoom * totalScrollX + this.panBaseValue
                // Wraps pan into 0..360 for values above -360; for example, -30 becomes 330 and
                // 370 becomes 10.
                newPan = (newPan + 360) % 360
                dewarperGLSurfaceView.pan = newPan
                // Tilt is offset from its snapshot with the same sign flip, but is not wrapped.
                dewarperGLSurfaceView.tilt = this.tiltBaseValue - multiplierForPan * scaledZoom * totalScrollY
                dewarperGLSurfaceView.drawView()
            }
            2 -> {
                // Zooming with two fingers.
                val event1 = PointerCoords()
                val event2 = PointerCoords()
                // Only the first two pointers are read.
                e2.getPointerCoords(0, event1)
                e2.getPointerCoords(1, event2)

                val x0 = event1.x.toDouble()
                val x1 = event2.x.toDouble()
                val y0 = event1.y.toDouble()
                val y1 = event2.y.toDouble()

                val distance = sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0))
                // The first two-finger scroll fixes the baseline, so the ratio starts at 1 and
                // zoom starts at zoomBaseValue.
                if (this.initialTwoFingerDistance < 0) {
                    this.initialTwoFingerDistance = distance
                }
                val multiplier = distance / this.initialTwoFingerDistance
                // Spreading the fingers lowers the zoom value; for example, base 90 with the
                // fingers twice as far apart gives 45.
                dewarperGLSurfaceView.zoom = this.zoomBaseValue / multiplier
                dewarperGLSurfaceView.drawView()
            }
        }

        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        Timber.v("DewarperDemoGestureListener.onDoubleTapEvent")
        // Acts only on ACTION_UP, so each double tap is applied once.
        if (e.action == MotionEvent.ACTION_UP) {
            // Zooms first, so the offset below uses the new degrees-per-pixel scale.
            this.dewarperGLSurfaceView.zoom /= 1.5

            val xPos = e.x.toDouble()
            val yPos = e.y.toDouble()
            // Offsets are negated distances from the view centre; for example, a tap at x=700 on a
            // 1000-wide view gives -200.
            val xOffset = -(xPos - this.dewarperGLSurfaceView.width / 2.0)
            val yOffset = -(yPos - this.dewarperGLSurfaceView.height / 2.0)

            val zoomVal = this.dewarperGLSurfaceView.zoom
            val normalizedZoom = zoomVal / 360.0
            val smallerScreenDimension = 1024.0 / this.dewarperGLSurfaceView.width
            val scaledZoom = normalizedZoom * smallerScreenDimension

            val multiplierForPan = if (this.dewarperGLSurfaceView.cameraMount == DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling) -1.0 else 1.0
            this.dewarperGLSurfaceView.pan += multiplierForPan * scaledZoom * xOffset + 0.0
            this.dewarperGLSurfaceView.tilt -= multiplierForPan * scaledZoom * yOffset

            this.dewarperGLSurfaceView.drawView()
            // onSingleTapConfirmed reads this to skip redrawing within 800 ms of a double tap.
            lastDoubleTapTime = SystemClock.elapsedRealtime()
        }
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        Timber.v("DewarperDemoGestureListener.onSingleTapConfirmed")

        // elapsedRealtime is monotonic, so wall-clock changes do not affect this 800 ms window.
        if (SystemClock.elapsedRealtime() - lastDoubleTapTime > 800) {
            dewarperGLSurfaceView.drawView()
        }

        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        Timber.v("DewarperDemoGestureListener.onFling; velocity($velocityX, $velocityY")
        // Each fling starts its own thread, which writes the view properties during 25 steps with
        // 20 ms sleeps, about half a second in total.
        Thread {
            Timber.v("flingThread")

            val multiplierForPan = if (dewarperGLSurfaceView.cameraMount == DewarperGLSurfaceView.OG_CameraMount.eOGMount_Ceiling) -1.0 else 1.0

            val zoomVal = dewarperGLSurfaceView.zoom
            val normalizedZoom = zoomVal / 360.0
            val smallerScreenDimension = 1024.0 / dewarperGLSurfaceView.width
            val scaledZoom = normalizedZoom * smallerScreenDimension

            // Scales pixels per second into a per-step shift; for example, 2000 px/s gives 20 px,
            // which is 5 degrees at 0.25 degrees per pixel.
            var xVelocity = velocityX.toDouble() / 100
            var yVelocity = velocityY.toDouble() / 100
            // Decay factor that starts at 0.94 and falls by 0.01 each step, reaching 0.70 on the
            // last step, so the glide slows ever faster.
            var slowForce = 0.94

            // Change the pan/tilt in increasingly small amounts to slow down.
            for (i in 0..24) {
                dewarperGLSurfaceView.pan = (dewarperGLSurfaceView.pan + multiplierForPan * scaledZoom * xVelocity + 360.0) % 360.0
                dewarperGLSurfaceView.tilt -= multiplierForPan * scaledZoom * yVelocity
                xVelocity = xVelocity * slowForce
                yVelocity = yVelocity * slowForce
                slowForce -= 0.01
                dewarperGLSurfaceView.drawView()

                try {
                    Thread.sleep(20)
                } catch (ex: InterruptedException) {
                }

            }
        }.start()
        return true
    }
}
