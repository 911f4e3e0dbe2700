/*
 * Gives SurfaceView a holder under Robolectric whose locks and posts all go to one PostedFrames
 * for the view; when the view draws, it shows the last posted frame. The holder and its Surface
 * share that PostedFrames, so app code can draw through SurfaceHolder.lockCanvas or through
 * getSurface().lockCanvas with the same result. HostSurfaces later finds the callbacks registered
 * on this holder and tells them the surface was created or destroyed.
 */
package com.pelriza.searchlight.start

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The host's renderer for SurfaceView, as HostTextureView is for TextureView: the holder has a surface and hands out
 * a canvas over a bitmap of the view's size, through itself or its Surface; what is posted is drawn with the view.
 * (Surface itself keeps Robolectric's shadow, which the window's own drawing needs.)
 */
@Implements(SurfaceView::class)
open class HostSurfaceView : ShadowSurfaceView() {
    /**
     * Built on first use, once realView is set on the shadow.
     */
    private val posted by lazy { PostedFrames(realView) }

    /** Frames posted so far. */
    val frames get() = posted.count

    private val surfaceHolder = Holder()

    private inner class Holder : FakeSurfaceHolder() {
        // SurfaceTexture(0) only gives the Surface something to wrap. The Surface's own lock and
        // post are overridden to reach the same frames as the holder's.
        private val surface: Surface = object : Surface(SurfaceTexture(0)) {
            override fun lockCanvas(dirty: Rect?): Canvas? = posted.lock()
            override fun unlockCanvasAndPost(canvas: Canvas) = posted.post()
        }
        override fun getSurface() = surface
        // Reports the view's current size each time it is asked, not a size fixed when the holder
        // was made.
        override fun getSurfaceFrame() = Rect(0, 0, realView.width, realView.height)
        override fun lockCanvas(): Canvas? = posted.lock()
        override fun lockCanvas(dirty: Rect?): Canvas? = posted.lock()
        override fun unlockCanvasAndPost(canvas: Canvas) = posted.post()
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = surfaceHolder

    /**
     * Returning the same holder means the callbacks that app code adds through getHolder are the
     * ones ShadowSurfaceView lists, which HostSurfaces reads.
     */
    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = surfaceHolder

    @Implementation
    override fun draw(canvas: Canvas) = posted.draw(canvas)
}

/** GLSurfaceView under the same holder, waiting on no GL thread as Robolectric has it: GL draws nothing here. */
@Implements(GLSurfaceView::class)
class HostGLSurfaceView : HostSurfaceView() {
    /**
     * Both lifecycle calls do nothing, so no GL thread is paused or resumed.
     */
    @Implementation
    protected fun onPause() {}

    @Implementation
    protected fun onResume() {}
}
