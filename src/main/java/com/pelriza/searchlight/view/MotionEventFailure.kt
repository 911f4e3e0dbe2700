package com.pelriza.searchlight.view

import timber.log.Timber

/**
 * Movement errors are only logged.
 */
internal object MotionEventFailure : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        Timber.w(p1, "Failed to move ptz!")
    }

}
