/*
 * Handles a failed live connection chain for one camera: it logs an error with the channel and
 * session ids, shows the unavailable message, and tears the view down.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.extensions.runOnUIThread
import com.pelriza.searchlight.model.video.CameraDevice
import timber.log.Timber

internal class ConnectLiveFailure(private val camera: CameraDevice, private val view: SingleVideoView) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        val logMessage = String.format(
                "Failed to complete live single camera connection chain " + camera.channelId + ", " + camera.videoSessionId + ", disconnect and clear!")
        Timber.e(throwable, logMessage)
        // The message update is handed to runOnUIThread and skipped when the context is null.
        view.context?.let { runOnUIThread(it, ConnectLiveShowUnavailable(view)) }
        view.hideLoader()
        // Unlike the archive handler, teardown here runs for every throwable.
        view.disconnect()
        view.clearSurface()
        view.clearDecoder()
        view.dispose()
    }
}
