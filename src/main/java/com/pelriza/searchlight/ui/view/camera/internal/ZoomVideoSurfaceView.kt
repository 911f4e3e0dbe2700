/*
 * Shows video on a zoomable surface behind the same CameraVideoSurfaceView contract as the plain
 * surface view. With no SurfaceHolder to back it, wrappedHolder keeps registered callbacks in a
 * set, and callbackWrapper relays the engine's surface events to them, storing the surface in the
 * holder. Zoom and fling stay off until setLock(true).
 */
package com.pelriza.searchlight.ui.view.camera.internal

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import androidx.annotation.RestrictTo
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView.WrappedSurfaceHolder
import com.otaliastudios.zoom.ZoomSurfaceView

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ZoomVideoSurfaceView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ZoomSurfaceView(context, attrs), CameraVideoSurfaceView {

    // A set, so registering the same callback twice still notifies it only once.
    private val callbacks = mutableSetOf<SurfaceHolder.Callback>()

    override val wrappedHolder = object : WrappedSurfaceHolder(null) {
        override fun addCallback(callback: SurfaceHolder.Callback) {
            callbacks.add(callback)
        }

        override fun removeCallback(callback: SurfaceHolder.Callback) {
            callbacks.remove(callback)
        }

        override fun resetSurface() {
            // no action
        }
    }

    private val callbackWrapper = object : Callback {
        override fun onZoomSurfaceCreated(view: ZoomSurfaceView) {
            // Stored before notifying, so callbacks can read the surface from the holder.
            wrappedHolder.internalSurface = view.surface
            callbacks.forEach {
                it.surfaceCreated(wrappedHolder)
            }
        }

        override fun onZoomSurfaceDestroyed(view: ZoomSurfaceView) {
            // Callbacks run before the surface is cleared, so they can still release whatever
            // draws on it.
            callbacks.forEach {
                it.surfaceDestroyed(wrappedHolder)
            }
            wrappedHolder.internalSurface = null
        }
    }

    init {
        addCallback(callbackWrapper)

        engine.setZoomEnabled(false)
        engine.setFlingEnabled(false)
    }

    override fun setLock(isLocked: Boolean) {
        // Unlocking snaps back to zoom 1 without animation before turning the gestures off.
        if (!isLocked && engine.zoom != 1f) engine.zoomTo(1f, false)
        engine.setZoomEnabled(isLocked)
        engine.setFlingEnabled(isLocked)
    }

    override fun setContentSize(width: Int, height: Int) {
        setContentSize(width.toFloat(), height.toFloat())
    }
}
