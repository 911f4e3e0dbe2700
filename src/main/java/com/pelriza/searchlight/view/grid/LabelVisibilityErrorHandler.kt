/*
 * Logs a warning with the throwable when a subscription fails; its message matches
 * TextOverlayVisibilityErrorHandler's.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object LabelVisibilityErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to subscribe to videoDisplayDateTime")
    }
}
