package com.pelriza.searchlight.view

import timber.log.Timber

/**
 * Logs with the same text as the fps failure handler.
 */
internal object BitrateObserveFailure : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        Timber.w(p1, "Failed to setup fps!")
    }

}
