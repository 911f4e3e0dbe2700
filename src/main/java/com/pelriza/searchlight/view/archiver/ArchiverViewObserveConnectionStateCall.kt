/*
 * No-argument callback that makes the view start observing its connection state.
 */
package com.pelriza.searchlight.view.archiver

internal class ArchiverViewObserveConnectionStateCall(private val receiver: ArchiverView) : () -> Unit {
    override fun invoke() {
        receiver.observeConnectionState()
    }
}
