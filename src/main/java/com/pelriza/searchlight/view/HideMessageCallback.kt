/*
 * Callback function that calls hideMessageForUser on its held SingleVideoView.
 */
package com.pelriza.searchlight.view

internal class HideMessageCallback(private val view: SingleVideoView) : () -> Unit {

    override fun invoke() {
        view.hideMessageForUser()
    }
}
