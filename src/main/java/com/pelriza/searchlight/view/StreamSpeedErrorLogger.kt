/*
 * Error handler that logs failed stream speed changes as Timber warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object StreamSpeedErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to process the stream speed modification!")
}
