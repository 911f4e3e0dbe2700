/*
 * Logs failures of the fit type observation as warnings, with the throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object FitTypeErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed observing the fit type!")
    }
}
