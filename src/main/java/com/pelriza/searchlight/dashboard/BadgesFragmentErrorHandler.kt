/*
 * Logs each received throwable through Timber at error level with a fixed message.
 */
package com.pelriza.searchlight.dashboard

import timber.log.Timber

internal object BadgesFragmentErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = Timber.e(throwable, "eFailed to setup transaction fragment.")
}
