/*
 * Logs thumbnail save failures at error level, with the throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object ThumbnailSaveErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.e(e, "Failed to save thumbnail.")
    }
}
