/*
 * Logs a warning when observing video grid events fails, naming the camera through its string
 * form.
 */
package com.pelriza.searchlight.view.grid

import com.pelriza.searchlight.model.video.CameraDevice

import timber.log.Timber

private class VideoGridEventsErrorHandler(private val camera: CameraDevice) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to observed video grid events for $camera")
    }
}
