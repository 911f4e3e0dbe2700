/*
 * Loads a camera's saved thumbnail bitmap into the loader's videoLoaderImageView, sized to match
 * the video surface. loadThumbnail first runs the optional hide-message callback. It then stops
 * without logging unless the camera is non-null, has no cellMetaData, and a context is given. It
 * builds the thumbnail path from channel id, DVR id and position. If no file is there,
 * checkIfThumbnailExists hides the image view. Otherwise it decodes the file and hands the bitmap
 * to Glide.
 */
package com.pelriza.searchlight.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.pelriza.searchlight.R
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView

import java.io.File

import timber.log.Timber

class VideoUtils {

    fun loadThumbnail(
        cameraDevice: CameraDevice?,
        position: Int,
        loader: View,
        surfaceView: ZoomableSurfaceView,
        hideMessageForUser: (() -> Unit)? = null,
        context: Context? = null
    ) {
        // This runs before any early return, so the message is hidden even when no thumbnail
        // loads.
        hideMessageForUser?.invoke()

        if (cameraDevice == null) {
            return
        }

        val thumbnailCamera: (CameraDevice) = cameraDevice.takeIf { it.cellMetaData == null } ?: return
        val contextNonNull: (Context) = context ?: return
        val cameraDeviceDvr: (String) = thumbnailCamera.dvr?.id ?: UserPreferencesHelper.retrieveGlobalDVR(contextNonNull).id
        // The camera's own DVR wins, and the global DVR is the fallback, also for the path's DVR
        // argument. For example, channel 3, DVR id abc and position 0 give the name 3_abc_0.
        val filePath: (String) = TextTools.provideThumbnailFilePath(contextNonNull,
                "${thumbnailCamera.channelId}_${cameraDeviceDvr}_$position",
                thumbnailCamera.dvr ?: UserPreferencesHelper.retrieveGlobalDVR(contextNonNull))

        // A null result means the image view has already been hidden, so loading stops here.
        checkIfThumbnailExists(filePath, loader) ?: return

        BitmapFactory.decodeFile(filePath)
                ?.let {
                    loadBitmapIntoThumbnailContainer(
                            it,
                            filePath,
                            thumbnailCamera,
                            cameraDeviceDvr,
                            loader,
                            surfaceView,
                            contextNonNull)
                }
    }

    /**
     * Returns Unit when the file exists and null otherwise, so callers can chain it with ?:
     * return.
     */
    fun checkIfThumbnailExists(dir: (String), loader: (View)): Unit? {
        if (!File(dir).exists()) {
            Timber.w("No file to load. $dir, " + "hiding thumbnail container.")
            loader.findViewById<ImageView>(R.id.videoLoaderImageView)!!
                    .apply {
                        visibility = View.GONE
                    }
            return null
        }
        return Unit
    }

    private fun loadBitmapIntoThumbnailContainer(
        nonNullBitmap: (Bitmap),
        dir: (String),
        camera: (CameraDevice),
        dvr: (String),
        loader: (View),
        surfaceView: (ZoomableSurfaceView),
        context: (Context)
    ) {
        Timber.d(
                "Loading image of cam (${camera.cameraLabel} / ${camera.channelId}) and DVR $dvr, located at: $dir")

        try {
            loader.findViewById<ImageView>(R.id.videoLoaderImageView)!!
                    .also {
                        it.visibility = View.VISIBLE
                        // Setting layoutParams again makes the view pick up the new width and
                        // height.
                        it.layoutParams = it.layoutParams
                                ?.apply {
                                    width = surfaceView.width
                                    height = surfaceView.height
                                }
                        Glide.with(context)
                                .load(nonNullBitmap)
                                .into(it)
                    }
        } catch (e: Exception) {
            Timber.w(e, "Failed to render bitmap!")
        }
    }
}
