/*
 * Snapshot error callback; Timber gets the throwable, so its stack trace is logged.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewSnapshotErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w(it, "Failed to take snapshot.")
    }
}
