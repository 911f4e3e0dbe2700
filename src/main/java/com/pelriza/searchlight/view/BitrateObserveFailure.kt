/*
 * Stateless singleton that logs the given throwable as an fps-setup warning.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object BitrateObserveFailure : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.w(throwable, "Failed to setup fps!")
    }

}
