/*
 * Error handler for the grid camera connection chain: logs the failure with the camera's channel
 * and session ids, then disconnects the grid and clears its surface disposables.
 */
package com.pelriza.searchlight.view.grid

import com.pelriza.searchlight.model.video.CameraDevice

import timber.log.Timber

private class ConnectLiveErrorHandler(private val camera: CameraDevice, private val grid: VideoGridView) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.e(e, String.format("Failed to complete grid camera connection chain ${camera.channelId}, ${camera.videoSessionId}, disconnect and clear!"))
        grid.disconnect()
        grid.surfaceDisposable.clear()
    }
}
