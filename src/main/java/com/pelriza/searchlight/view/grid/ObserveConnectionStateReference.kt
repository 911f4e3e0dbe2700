/*
 * Function object that calls observeConnectionState on the given grid view.
 */
package com.pelriza.searchlight.view.grid


private class ObserveConnectionStateReference(private val receiver: VideoGridView) : (() -> Unit) {

    override fun invoke() {
        receiver.observeConnectionState()
    }
}
