/*
 * Logs at debug level the camera's stream address and the returned response once an archive stream
 * modification succeeds.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.model.video.CameraDevice
import timber.log.Timber

internal class ArchiveStreamSpeedSuccess(private val camera: CameraDevice) : (String) -> Unit {
    override fun invoke(response: String) {
        Timber.d("Successfully modified archive stream: " + camera.streamAddress + ". Response: " + response)
    }

}
