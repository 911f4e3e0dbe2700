/*
 * Receives the saved screenshot path: a non-empty path is logged and shared through the decoder,
 * an empty one produces a not-ready toast.
 */
package com.pelriza.searchlight.view.archiver

import com.pelriza.searchlight.R
import com.pelriza.searchlight.decode.DecoderInterface
import com.pelriza.searchlight.extensions.toast

import timber.log.Timber

internal class ArchiverViewSnapshotSaveHandler(
    private val view: ArchiverView,
    private val decoderInterface: DecoderInterface
) : (String) -> Unit {
    override fun invoke(path: String) {
        val time = view.lastFrameTime
        if (path.isNotEmpty()) {
            Timber.i("Screenshot saved here: $path, time: $time")
            // Caption is the camera label, or empty without a device, plus a space and the last
            // frame time.
            decoderInterface.shareScreenshot(
                path,
                (view.cameraDevice?.cameraLabel ?: "") + " " + time
            )
        } else {
            Timber.i("Screenshot could not be saved yet! Path empty.")
            val resources = view.context().resources
            view.context().toast(resources.getString(R.string.screenshot_not_ready_yet))
        }
    }
}
