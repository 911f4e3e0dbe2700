/*
 * Error handler that logs PTZ control release failures as Timber warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object PtzReleaseErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to release control of ptz!")
}
