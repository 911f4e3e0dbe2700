/*
 * Error handler that logs PTZ control mode change failures at Timber error level.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object PtzControlModeErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.e(error, "Failed to handle PTZ control mode change.")
}
