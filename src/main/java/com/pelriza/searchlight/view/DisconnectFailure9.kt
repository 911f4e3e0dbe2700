package com.pelriza.searchlight.view

import timber.log.Timber

/**
 * Disconnect errors are only logged.
 */
internal object DisconnectFailure9 : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        Timber.w(p1, "Failed to disconnect!")
    }

}
