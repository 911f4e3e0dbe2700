/*
 * Logs a warning, with the throwable and the camera's stream address, when an archive stream
 * modification fails.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.model.video.CameraDevice
import timber.log.Timber

internal class ArchiveStreamSpeedFailure(private val camera: CameraDevice) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.w(throwable, "Failed to modify archive stream. " + camera.streamAddress)
    }
}
