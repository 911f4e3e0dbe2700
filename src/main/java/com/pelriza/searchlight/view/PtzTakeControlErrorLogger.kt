/*
 * Error handler that logs failures to take PTZ control as Timber warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object PtzTakeControlErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to take control over ptz!")
}
