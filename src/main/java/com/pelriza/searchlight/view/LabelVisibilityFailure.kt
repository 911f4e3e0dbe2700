/*
 * Singleton that logs a failed subscription to videoDisplayDateTime as a warning with its
 * throwable.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object LabelVisibilityFailure : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.w(throwable, "Failed to subscribe to videoDisplayDateTime")
    }
}
