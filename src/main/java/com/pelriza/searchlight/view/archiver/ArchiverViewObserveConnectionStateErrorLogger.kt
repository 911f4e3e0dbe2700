/*
 * Stateless error callback warning that connection state could not be observed; logs only the
 * message.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewObserveConnectionStateErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w("Failed to observe connection state. ${it.message}")
    }
}
