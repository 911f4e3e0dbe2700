/*
 * Shows a short toast saying the data channel is slow.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context
import android.widget.Toast

internal class FailureToastAction(
    private val context: Context,
    private val helper: WebRTCConnectionHelper
) : () -> Unit {

    /**
     * The counter is read when the toast is shown, so a counter of 0 displays "Attempt 1".
     */
    override fun invoke() {
        Toast.makeText(
            context,
            "Establishing data channel takes more time than expected. Attempt ${helper.failureCounter + 1}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
