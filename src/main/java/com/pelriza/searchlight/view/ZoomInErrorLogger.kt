/*
 * Logs failed PTZ zoom-in requests as warnings, with the camera's string form in the message.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.model.video.CameraDevice

import timber.log.Timber

internal class ZoomInErrorLogger(private val cameraDevice: CameraDevice) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber
            .w(error, "Failed to zoom in PTZ $cameraDevice")
}
