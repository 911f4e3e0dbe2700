/*
 * Error handler that logs thumbnail save failures at Timber error level.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object ThumbnailSaveErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.e(error, "Failed to save thumbnail.")
}
