/*
 * Shows video in a SurfaceView centered in this FrameLayout and letterboxes it to the video aspect
 * ratio. The player reaches the surface through wrappedHolder, which registers callbacks directly
 * on the SurfaceView's holder and resets by re-adding the view. The size is recomputed on every
 * layout and whenever setContentSize reports new dimensions.
 */
package com.pelriza.searchlight.ui.view.camera.internal

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.annotation.RestrictTo
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView
import com.pelriza.searchlight.ui.view.camera.CameraVideoSurfaceView.WrappedSurfaceHolder

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class VideoSurfaceView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), CameraVideoSurfaceView {

    private val videoView = SurfaceView(context)
    override val wrappedHolder = object : WrappedSurfaceHolder(videoView.holder) {
        override fun addCallback(callback: SurfaceHolder.Callback?) {
            videoView.holder.addCallback(callback)
        }

        override fun removeCallback(callback: SurfaceHolder.Callback?) {
            videoView.holder.removeCallback(callback)
        }

        override fun resetSurface() {
            resetViews()
        }
    }

    // Assumes 16:9 until setContentSize reports the real video size.
    private var videoAspectRatio = 16f / 9f

    init {
        // Starts at zero size; updateSurfaceViewSize sets the real size once layout runs.
        addView(videoView, LayoutParams(0, 0, Gravity.CENTER))
    }

    override fun setLock(isLocked: Boolean) {
        // no action
    }

    override fun setContentSize(videoWidth: Int, videoheight: Int) {
        videoAspectRatio = videoWidth.toFloat() / videoheight

        // Reuses the current bounds, so a new ratio applies without waiting for the next layout.
        updateSurfaceViewSize(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        updateSurfaceViewSize(right - left, bottom - top)
    }

    // Fits the surface inside the given bounds while keeping the video aspect ratio
    private fun updateSurfaceViewSize(width: Int, height: Int) {
        var newWidth = width
        var newHeight = height

        // Video wider than the bounds keeps the full width: 1080x1920 bounds at 16:9 give
        // 1080x607. Narrower video keeps the full height: 1920x800 bounds give 1422x800.
        if (videoAspectRatio >= (width.toFloat() / height)) {
            newHeight = (width / videoAspectRatio).toInt()
        } else {
            newWidth = (height * videoAspectRatio).toInt()
        }

        val params = videoView.layoutParams
        // Assigns layoutParams only on change, since each assignment requests another layout that
        // calls back into this method.
        if (params.width != newWidth || params.height != newHeight) {
            params.width = newWidth
            params.height = newHeight
            videoView.layoutParams = params
        }
    }

    private fun resetViews() {
        // Detaching the SurfaceView destroys its surface, and re-adding it creates a new one,
        // which the holder callbacks observe.
        removeAllViews()
        addView(videoView, LayoutParams(0, 0, Gravity.CENTER))
    }
}
