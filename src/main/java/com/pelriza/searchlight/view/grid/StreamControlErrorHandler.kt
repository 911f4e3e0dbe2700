/*
 * Logs failures while applying a stream speed change as warnings, with the throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object StreamControlErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to process the stream speed modification!")
    }
}
