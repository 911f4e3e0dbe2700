/*
 * Error handler that warns when a video info visibility subscription fails.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object VideoInfoVisibilityErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) =
            Timber.w(error, "Failed to subscribe to display bitrate")
}
