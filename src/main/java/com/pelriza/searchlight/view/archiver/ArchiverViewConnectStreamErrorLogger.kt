/*
 * Stateless error callback logging a failed archive stream connection at debug level.
 */
package com.pelriza.searchlight.view.archiver

import timber.log.Timber

internal object ArchiverViewConnectStreamErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.d("Connection to archive stream failed. ${it.message}")
    }
}
