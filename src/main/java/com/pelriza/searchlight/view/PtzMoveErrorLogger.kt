/*
 * Logs a failed PTZ move as a warning, with the camera's string form in the message.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.model.video.CameraDevice

import timber.log.Timber

internal class PtzMoveErrorLogger(private val cameraDevice: CameraDevice) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber
            .w(error, "Failed to move_white PTZ $cameraDevice")
}
