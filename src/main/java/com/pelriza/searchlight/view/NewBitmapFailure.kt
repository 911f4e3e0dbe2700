package com.pelriza.searchlight.view

import timber.log.Timber

/**
 * Errors are only logged.
 */
internal object NewBitmapFailure : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        Timber.w(p1, "Failed to draw frame!")
    }

}
