/*
 * Error handler that logs time setup failures as Timber warnings.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object TimeSetupErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) = Timber.w(error, "Failed to setup time!")
}
