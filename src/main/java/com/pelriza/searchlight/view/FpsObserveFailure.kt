package com.pelriza.searchlight.view

import timber.log.Timber

/**
 * Errors are only logged.
 */
internal object FpsObserveFailure : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        Timber.w(p1, "Failed to setup fps!")
    }
}
