/*
 * Warns with the throwable's toString; its message text matches the playback-events logger.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewObserveUpdateEventsErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w("Failed to subscribe to PlaybackEventBus, $it")
    }
}
