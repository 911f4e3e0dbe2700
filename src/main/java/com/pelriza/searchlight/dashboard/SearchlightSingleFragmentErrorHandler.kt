/*
 * Logs every throwable it is given through Timber at error level, with a fixed message.
 */
package com.pelriza.searchlight.dashboard

import timber.log.Timber

internal object SearchlightSingleFragmentErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = Timber.e(throwable, "eFailed to setup transaction fragment.")
}
