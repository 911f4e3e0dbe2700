/*
 * Error handler that logs failures to append a text overlay as warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object TextOverlayErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to append text overlay!")
}
