/*
 * Logs a failed disconnect as a warning, including the throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object DisconnectErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to disconnect!")
    }
}
