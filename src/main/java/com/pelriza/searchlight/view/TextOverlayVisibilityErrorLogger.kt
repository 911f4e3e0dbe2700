/*
 * Error handler that warns when subscribing to text overlay visibility fails.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object TextOverlayVisibilityErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) =
            Timber.w(error, "Failed to subscribe to text overlay")
}
