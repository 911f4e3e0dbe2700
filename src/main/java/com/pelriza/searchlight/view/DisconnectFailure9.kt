/*
 * Stateless singleton that logs the throwable as a disconnect-failure warning.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object DisconnectFailure9 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.w(throwable, "Failed to disconnect!")
    }

}
