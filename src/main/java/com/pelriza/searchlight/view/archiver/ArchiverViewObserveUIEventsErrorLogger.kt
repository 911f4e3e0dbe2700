/*
 * Error callback warning that handling a UI event failed; logs the message only.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewObserveUIEventsErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w("Failed to handle UI Event. ${it.message}")
    }
}
