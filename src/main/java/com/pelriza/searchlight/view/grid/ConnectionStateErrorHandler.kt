/*
 * Logs connection-state observation failures as a warning with the message only, not the
 * throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object ConnectionStateErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w("Failed to observe connection state. ${e.message}")
    }
}
