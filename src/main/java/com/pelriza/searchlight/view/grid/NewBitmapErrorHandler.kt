/*
 * Logs frame drawing failures as warnings, including the throwable.
 */
package com.pelriza.searchlight.view.grid

import timber.log.Timber

private object NewBitmapErrorHandler : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Timber.w(e, "Failed to draw frame!")
    }
}
