/*
 * Declares a video surface view that takes a content size and a lock flag, and exposes a
 * SurfaceHolder adapter over an optional real holder. The adapter passes sizing and format calls
 * to that holder when one exists. It takes its drawing surface from the holder first and otherwise
 * from internalSurface, which the owning view sets.
 */
package com.pelriza.searchlight.ui.view.camera

import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder

interface CameraVideoSurfaceView {
    val wrappedHolder: WrappedSurfaceHolder

    fun setContentSize(width: Int, height: Int)

    fun setLock(isLocked: Boolean)

    abstract class WrappedSurfaceHolder(private val surfaceHolder: SurfaceHolder?) :
        SurfaceHolder {
        // Used only when the wrapped holder is null or has no surface yet; subclasses assign it
        // when their own surface appears and clear it when it goes away.
        internal var internalSurface: Surface? = null

        // Reports creating until either source yields a surface.
        override fun isCreating(): Boolean = nullableSurface() == null

        override fun getSurface(): Surface = requireSurface()

        // Needs a real holder: with a null holder, requireNotNull throws IllegalArgumentException.
        override fun getSurfaceFrame(): Rect = requireNotNull(surfaceHolder).surfaceFrame

        @Deprecated("Deprecated in Java")
        override fun setType(type: Int) {
            surfaceHolder?.setType(type)
        }

        override fun setFixedSize(width: Int, height: Int) {
            surfaceHolder?.setFixedSize(width, height)
        }

        override fun setSizeFromLayout() {
            surfaceHolder?.setSizeFromLayout()
        }

        override fun setFormat(format: Int) {
            surfaceHolder?.setFormat(format)
        }

        override fun setKeepScreenOn(screenOn: Boolean) {
            surfaceHolder?.setKeepScreenOn(screenOn)
        }

        override fun lockCanvas(): Canvas {
            return requireSurface().lockCanvas(null)
        }

        override fun lockCanvas(dirty: Rect?): Canvas {
            return requireSurface().lockCanvas(dirty)
        }

        override fun unlockCanvasAndPost(canvas: Canvas) {
            requireSurface().unlockCanvasAndPost(canvas)
        }

        abstract fun resetSurface()

        // Prefers the wrapped holder's surface whenever it is non-null, so internalSurface is
        // consulted only as a fallback.
        private fun nullableSurface(): Surface? {
            return if (surfaceHolder != null && surfaceHolder.surface != null) {
                surfaceHolder.surface
            } else {
                internalSurface
            }
        }

        // Throws IllegalArgumentException when neither source has a surface, so lockCanvas,
        // unlockCanvasAndPost and getSurface fail before a surface exists.
        private fun requireSurface(): Surface {
            return requireNotNull(surfaceHolder?.surface ?: internalSurface)
        }

    }



}
