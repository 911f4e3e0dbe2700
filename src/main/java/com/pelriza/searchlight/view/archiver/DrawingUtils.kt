/*
 * Draws decoded frames onto the archive video surfaces and sizes those surfaces to fit each frame.
 * Bitmap frames go through drawJPEGFrame, which locks a Surface canvas, clears it and hands the
 * bitmap to drawOriginal, which picks a centred destination rectangle. YUV frames go to a
 * dewarping GL view through renderImage. changeSurfaceSize uses the same fit rule to resize the
 * view's layout, then on the UI thread notifies the caller, applies cell-metadata cropping and
 * builds privacy patches sized to the new surface.
 */
package com.pelriza.searchlight.view.archiver

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.Surface
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.decode.patch.applyPrivacyPatches
import com.pelriza.searchlight.extensions.isTablet
import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.qadp.legacy.Patch
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import timber.log.Timber
import java.nio.ByteBuffer

class DrawingUtils {
    /**
     * Builds a rectangle centred on the canvas. Without keepAspectRatio, or when the chosen scale
     * is zero, it fills the whole canvas. Otherwise the bitmap is divided by the scale of the
     * limiting axis, so it fits inside with bars on the other axis. For example, with a 1000x500
     * canvas and a 400x400 bitmap, the canvas is wider, so scaleY = 0.8. That gives height 500 and
     * width 500, and the rectangle is (250, 0, 750, 500).
     */
    private fun drawOriginal(initialHeight: Int, initialWidth: Int, canvas: Canvas, bmp: Bitmap, scaleX: Float, scaleY: Float, keepAspectRatio: Boolean) {
        var surfaceHeight: Float
        var surfaceWidth: Float
        val cx = initialWidth / 2
        val cy = initialHeight / 2
        surfaceHeight = initialHeight.toFloat()
        surfaceWidth = initialWidth.toFloat()

        val surfaceAR = surfaceWidth / surfaceHeight
        val bmpAR = bmp.width.toFloat() / bmp.height

        if (surfaceAR > bmpAR) {
            scaleY.takeIf { it != 0f }?.let {
                if (keepAspectRatio) {
                    surfaceHeight = bmp.height / it
                }
                if (keepAspectRatio) {
                    surfaceWidth = bmp.width / it
                }
            }
        } else {
            scaleX.takeIf { it != 0f }?.let {
                if (keepAspectRatio) {
                    surfaceHeight = bmp.height / it
                }
                if (keepAspectRatio) {
                    surfaceWidth = bmp.width / it
                }
            }
        }
        val halfSurfaceHeight = (surfaceHeight / 2).toInt()
        val halfSurfaceWidth = (surfaceWidth / 2).toInt()
        val dst = Rect(cx - halfSurfaceWidth, cy - halfSurfaceHeight, cx + halfSurfaceWidth, cy + halfSurfaceHeight)
        canvas.drawBitmap(bmp, null, dst, null)
    }

    fun drawJPEGFrame(surfaceView: ZoomableSurfaceView, bmp: Bitmap, keepAspectRatio: Boolean) {
        val surface: Surface = surfaceView.holder.surface
        drawJPEGFrame(surface, bmp, keepAspectRatio)
    }

    fun drawJPEGFrame(surface: Surface, bmp: Bitmap, keepAspectRatio: Boolean) {
        // lockCanvas can return null, for example when the surface is not valid. The frame is then
        // dropped and there is no canvas to unlock.
        val canvas = surface.lockCanvas(null) ?: run {
            Timber.tag("WEB_RTC").w("Canvas was null!")
            return
        }
        val initialWidth = canvas.width
        val initialHeight = canvas.height

        // Clearing to transparent keeps the previous frame from showing through the bars left when
        // the aspect ratio is kept.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)

        val scaleX = bmp.width.toFloat() / initialWidth
        val scaleY = bmp.height.toFloat() / initialHeight
        drawOriginal(initialHeight, initialWidth, canvas, bmp, scaleX, scaleY, keepAspectRatio)
        // Posting releases the lock taken above and shows the frame. Any early exit after
        // lockCanvas would need to unlock as well.
        surface.unlockCanvasAndPost(canvas)
    }

    fun renderImage(
        oncamSurfaceView: DewarperGLSurfaceView,
        yBuffer: ByteBuffer,
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        yStride: Int,
        uStride: Int,
        vStride: Int,
        width: Int,
        height: Int
    ) {
        // Frames that arrive before the GL view reports ready are dropped.
        if (oncamSurfaceView.ready) {
            oncamSurfaceView.translationZ = -999f
            // The YUV upload goes through the view's event queue rather than running on the
            // calling thread. The buffers passed in must therefore stay valid until that event
            // runs.
            oncamSurfaceView.queueEvent {
                oncamSurfaceView.setNewYUVTextureBufferWithType(
                    DewarperGLSurfaceView.OG_PixelFormat.OG_PIX_FMT_YUV420P,
                    width, height, yBuffer, yStride,
                    uBuffer, uStride,
                    vBuffer, vStride
                )
            }
            oncamSurfaceView.drawView()
            oncamSurfaceView.translationZ = -999f
        }
    }

    fun changeSurfaceSize(
        context: Context?,
        archiverSurfaceView: ZoomableSurfaceView,
        width: Int,
        height: Int,
        aRatioBmp: Float,
        bmpWidth: Int,
        bmpHeight: Int,
        isOnCam: Boolean,
        startSavingThumbnails: Boolean,
        cameraDevice: CameraDevice?,
        keepAspectRatio: Boolean,
        orientation: Int,
        firstRun: Boolean,
        onFramesAvailable: () -> Unit,
        patchesArrayList: ArrayList<RawPatch>,
        processPatches: ((ArrayList<Patch>, Int, Int) -> Unit)
    ) {
        val surfaceH = height.toFloat()
        val ratioSurf = width / surfaceH
        val point = Point()
        // The context must be an Activity, because the cast has no fallback.
        val activity = context as Activity
        activity.window?.windowManager?.defaultDisplay?.getSize(point)

        // The screen width stands in for the surface width. The height parameter and the
        // width/height ratio still come from the arguments.
        val screenWidth: Int = point.x
        if (cameraDevice?.archiveTransactionVideo == true) {
            activity.isTablet()
        }

        //Adjust surface's layout params
        val layoutParams = archiverSurfaceView.layoutParams
        var scaledHeight: Float = surfaceH
        val surfaceW = screenWidth.toFloat()
        var scaledWidth: Float = surfaceW
        val realScaleX = bmpWidth.toFloat() / surfaceW
        val realScaleY = bmpHeight.toFloat() / surfaceH

        // This uses the same fit rule as drawOriginal. For example, with width 1080, height 600,
        // screen width 1080 and a 1280x960 bitmap (ratio 1.33), the surface ratio is 1.8. So
        // realScaleY = 1.6, and the result is 800x600.
        if (ratioSurf > aRatioBmp) {
            realScaleY.takeIf { it != 0f }?.let {
                scaledHeight = if (keepAspectRatio) bmpHeight / it else surfaceH
                scaledWidth = if (keepAspectRatio) bmpWidth / it else surfaceW
            }
        } else {
            realScaleX.takeIf { it != 0f }?.let {
                scaledHeight = if (keepAspectRatio) bmpHeight / it else surfaceH
                scaledWidth = if (keepAspectRatio) bmpWidth / it else surfaceW
            }
        }

        // The layout params object is changed here but only reassigned on the UI thread below, so
        // the view does not re-layout until then.
        layoutParams.height = scaledHeight.toInt()
        layoutParams.width = scaledWidth.toInt()
        Timber.d("Setting new params to surface - ratio: $aRatioBmp, w: ${layoutParams.width}, h: ${layoutParams.height}")

        // The order here matters. The new size is applied first, then the caller is notified, then
        // the zoom state gets the current view bounds. Cropping and patches come last so they see
        // the final scaled size.
        context.runOnUIThread {
            archiverSurfaceView.layoutParams = layoutParams
            onFramesAvailable()
            archiverSurfaceView.setDimensions(
                scaledWidth.toInt(), scaledHeight.toInt(),
                archiverSurfaceView.left, archiverSurfaceView.top,
                archiverSurfaceView.right, archiverSurfaceView.bottom,
                orientation, firstRun
            )

            cropImageIfCellMetaDataArePresent(
                cameraDevice,
                bmpWidth,
                bmpHeight,
                archiverSurfaceView,
                context
            )

            applyPrivacyPatches(
                scaledWidth.toInt(),
                scaledHeight.toInt(),
                patchesArrayList
            ) { patches -> processPatches.invoke(patches, scaledWidth.toInt(), scaledHeight.toInt()) }

        }
    }

    /**
     * Crops only when the metadata reports a valid crop, using the display height in pixels. The
     * result is true whenever metadata exists, even if no crop was applied.
     */
    private fun cropImageIfCellMetaDataArePresent(
        cameraDevice: CameraDevice?,
        bmpWidth: Int,
        bmpHeight: Int,
        surfaceView: ZoomableSurfaceView,
        context: Context?
    ): Boolean {
        (cameraDevice?.cellMetaData?.takeIf { it.hasValidCrop() })?.let { metaData ->
            val dm = DisplayMetrics()
            (context as Activity?)?.windowManager?.defaultDisplay?.getMetrics(dm)
            surfaceView.cropImage(metaData, cameraDevice, bmpWidth, bmpHeight, dm.heightPixels)
        }
        return cameraDevice?.cellMetaData != null
    }
}
