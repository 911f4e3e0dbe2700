/*
 * Hosts a TextureView in a FrameLayout and exposes its surface through a SurfaceHolder adapter
 * built with no real holder. When the texture becomes available, the listener wraps it in a
 * Surface, stores it on the adapter and then notifies the registered callbacks. On destruction it
 * notifies the callbacks first and clears the surface afterwards. Each layout pass and each
 * setContentSize call resizes the centered TextureView to the largest box that keeps the video's
 * aspect ratio.
 */
package com.pelriza.searchlight.ui.view.camera.internal

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import android.widget.FrameLayout
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView.WrappedSurfaceHolder

 class TextureVideoVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), CameraVideoSurfaceView {

    /**
     * Keeps callbacks in insertion order and ignores duplicates.
     */
    private val callbacks = LinkedHashSet<SurfaceHolder.Callback>()

    /**
     * With a null holder, the size and format setters do nothing, and the surface comes only from
     * internalSurface.
     */
    override val wrappedHolder: WrappedSurfaceHolder = object : WrappedSurfaceHolder(null) {
        override fun addCallback(callback: SurfaceHolder.Callback) {
            callbacks.add(callback)
        }

        override fun removeCallback(callback: SurfaceHolder.Callback) {
            callbacks.remove(callback)
        }

        override fun resetSurface() {
            resetViews()
        }
    }

    private val listener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            wrappedHolder.internalSurface = Surface(surfaceTexture)

            callbacks.forEach {
                it.surfaceCreated(wrappedHolder)
            }
        }

        // Size changes are not forwarded, so callbacks never receive surfaceChanged.
        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

        // Callbacks run while internalSurface is still set, so they can still use the surface
        // during teardown.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            callbacks.forEach {
                it.surfaceDestroyed(wrappedHolder)
            }

            wrappedHolder.internalSurface = null

            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }

    private val videoView = TextureView(context)
        .apply {
            surfaceTextureListener = listener
        }

    init {
        // Starts at zero by zero, so the video stays invisible until the first layout pass sizes
        // it.
        addView(videoView, LayoutParams(0, 0, Gravity.CENTER))
    }

    /**
     * Stays at 16:9 until setContentSize is called.
     */
    private var videoAspectRatio: Float = 16.0f / 9.0f

    /**
     * For example, 1920 by 1080 gives a ratio of about 1.78.
     */
    override fun setContentSize(videoWidth: Int, videoHeight: Int) {
        videoAspectRatio = videoWidth.toFloat() / videoHeight
        updateSurfaceViewSize(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        updateSurfaceViewSize(right - left, bottom - top)
    }

    // Fits the video view inside the given bounds while keeping the video's aspect ratio.
    private fun updateSurfaceViewSize(width: Int, height: Int) {
        val measuredWidth = width.toFloat()
        val measuredHeight = height.toFloat()

        var adjustedWidth: Int
        var adjustedHeight: Int

        // With a ratio of 1.78, bounds of 1000 by 1000 give 1000 by 562, because the video is
        // wider than the bounds. Bounds of 1000 by 400 give 711 by 400, because the bounds are
        // wider. The toInt calls truncate.
        if (videoAspectRatio >= measuredWidth / measuredHeight) {
            adjustedWidth = width
            adjustedHeight = (measuredWidth / videoAspectRatio).toInt()
        } else {
            adjustedWidth = (measuredHeight * videoAspectRatio).toInt()
            adjustedHeight = height
        }

        var params = videoView.layoutParams

        // Setting layoutParams requests a new layout, so it is reassigned only on a real change;
        // otherwise onLayout would keep triggering itself.
        if (params.width != adjustedWidth || params.height != adjustedHeight) {
            params.width = adjustedWidth
            params.height = adjustedHeight
            videoView.layoutParams = params
        }
    }

    /**
     * Detaches and reattaches the same TextureView at zero size, and the next layout pass restores
     * its fitted size.
     */
    private fun resetViews() {
        removeAllViews()
        addView(videoView, LayoutParams(0, 0, Gravity.CENTER))
    }

    override fun setLock(isLocked: Boolean) {

    }




}
