/*
 * Logs screenshot failures as Timber warnings, with a message about falling back to the last
 * bitmap.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object ScreenshotBitmapFallbackLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) =
            Timber.w(
                    error,
                    "Failed to take screenshot - get the last bitmap!"
            )
}
