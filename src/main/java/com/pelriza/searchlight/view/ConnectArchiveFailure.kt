/*
 * Handles a failed archive connection chain for one camera, choosing between full teardown and an
 * error dialog by the exception message.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.model.video.CameraDevice
import timber.log.Timber

internal class ConnectArchiveFailure(private val camera: CameraDevice, private val view: SingleVideoView) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // A null message counts as not containing "ticks", so it takes the teardown path.
        if (throwable.message?.contains("ticks") != true) {
            val logMessage = String.format(
                    "Failed to complete archive single camera connection chain " + camera.channelId + ", " + camera.videoSessionId + ", disconnect and clear!")
            Timber.e(throwable, logMessage)
            // The stream is disconnected before the surface and decoder are cleared and the view
            // disposed.
            view.disconnect()
            view.clearSurface()
            view.clearDecoder()
            view.dispose()
        } else {
            // For "ticks" failures nothing is torn down; the error dialog appears only when the
            // context is a DashboardActivity.
            if (view.context is DashboardActivity)
                (view.context as DashboardActivity).showErrorDialog()
        }
    }
}
