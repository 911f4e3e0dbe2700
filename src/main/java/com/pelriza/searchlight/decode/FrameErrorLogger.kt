/*
 * A function object that logs decode failures with their stack trace through Timber.
 */
package com.pelriza.searchlight.decode

import timber.log.Timber

internal object FrameErrorLogger : (Throwable) -> Unit {
	override fun invoke(e: Throwable) {
		Timber.e(e, "Failed to get decoded frame: ${e.message}")
	}
}
