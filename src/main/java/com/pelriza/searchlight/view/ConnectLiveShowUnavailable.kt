/*
 * Sets the user message to the camera-unavailable string and makes it visible; ConnectLiveFailure
 * passes it to runOnUIThread.
 */
package com.pelriza.searchlight.view

import android.view.View
import com.pelriza.searchlight.R

internal class ConnectLiveShowUnavailable(private val view: SingleVideoView) : () -> Unit {
    override fun invoke() {
        view.messageForUser.text = view.context.getString(R.string.camera_unavailable)
        view.messageForUser.visibility = View.VISIBLE
    }

}
