/*
 * Logs failures to set up time as warnings, including the throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object TimeErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to setup time!")
    }
}
