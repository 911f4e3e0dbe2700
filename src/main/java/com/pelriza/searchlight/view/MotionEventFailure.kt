/*
 * Singleton that logs a failed ptz move as a warning.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object MotionEventFailure : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.w(throwable, "Failed to move ptz!")
    }

}
