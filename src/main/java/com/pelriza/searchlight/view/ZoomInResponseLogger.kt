/*
 * Response handler that logs each PTZ zoom-in response string at info level.
 */
package com.pelriza.searchlight.view

import timber.log.Timber

internal object ZoomInResponseLogger : (String) -> Unit {

    override fun invoke(response: String) = Timber.i("Zoom In PTZ response $response")
}
