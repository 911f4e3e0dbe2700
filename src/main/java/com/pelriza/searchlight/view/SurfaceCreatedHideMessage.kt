/*
 * Callback that hides the view's message for the user and does nothing else.
 */
package com.pelriza.searchlight.view

internal class SurfaceCreatedHideMessage(private val view: SingleVideoView) : () -> Unit {
    override fun invoke() {
        view.hideMessageForUser()
    }

}
