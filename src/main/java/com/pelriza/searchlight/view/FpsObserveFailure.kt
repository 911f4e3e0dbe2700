/*
 * Singleton that logs the throwable as a warning about fps setup.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object FpsObserveFailure : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.w(throwable, "Failed to setup fps!")
    }
}
