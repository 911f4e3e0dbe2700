/*
 * Logs a failed session store as a warning with the throwable, without rethrowing it.
 */
package com.pelriza.searchlight.dashboard

import timber.log.Timber

object CesSessionStoreErrorHandler : (Throwable) -> Unit {

    override fun invoke(t: Throwable) {
        Timber.w(t, "Failed to store session. " + t.message)
    }
}
