/*
 * Video grid error callback; passing the throwable to Timber logs its stack trace.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewObserveVideoGridEventsErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w(it, "Failed to observe video grid events.")
    }
}
