/*
 * Logs a failed content-height re-adjustment as a warning, without rethrowing it.
 */
package com.pelriza.searchlight.dashboard

import timber.log.Timber

object ReAdjustHeightErrorHandler : (Throwable) -> Unit {

    override fun invoke(t: Throwable) {
        Timber.w(t, "Failed to re-adjust height of content.")
    }
}
