package com.pelriza.searchlight.dashboard

import timber.log.Timber

/**
 * Function object that logs any throwable it receives as a fit-type observation warning.
 */
internal object ObserveFitTypeFailureLogger : (Throwable) -> Unit {
    override fun invoke(exception: Throwable) {
        Timber.w(exception, "Failed to observe fit type!")
    }
}
