/*
 * Error handler that logs failures to observe video grid events as warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object VideoGridEventsErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to observe video grid events.")
}
