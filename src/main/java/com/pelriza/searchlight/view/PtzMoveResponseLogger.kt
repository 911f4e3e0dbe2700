/*
 * Response handler that logs each PTZ move response string at info level.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object PtzMoveResponseLogger : (String) -> Unit {

    override fun invoke(response: String) = Timber.i("Move PTZ response $response")
}
