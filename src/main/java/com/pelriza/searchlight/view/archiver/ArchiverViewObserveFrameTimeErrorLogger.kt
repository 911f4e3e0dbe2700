/*
 * Error callback logging a failed time update at debug level, message only.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewObserveFrameTimeErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.d("Failed to set time. ${it.message}")
    }
}
