/*
 * Error handler that logs orientation setup failures as Timber warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object OrientationSetupErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to setup orientation!")

}
