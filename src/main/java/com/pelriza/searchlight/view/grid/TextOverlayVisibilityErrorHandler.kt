/*
 * Logs text overlay visibility subscription failures as warnings; the log text matches
 * LabelVisibilityErrorHandler's.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object TextOverlayVisibilityErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to subscribe to videoDisplayDateTime")
    }
}
