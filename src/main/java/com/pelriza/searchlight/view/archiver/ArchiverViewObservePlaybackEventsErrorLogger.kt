/*
 * Error callback warning of a playback event subscription failure with the throwable's toString.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewObservePlaybackEventsErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.w("Failed to subscribe to PlaybackEventBus, $it")
    }
}
