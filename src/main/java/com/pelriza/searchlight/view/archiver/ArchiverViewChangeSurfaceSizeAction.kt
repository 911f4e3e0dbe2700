/*
 * Wraps a no-argument callback that forwards to the view's onSurfaceSizeChanged.
 */
package com.pelriza.searchlight.view.archiver

internal class ArchiverViewChangeSurfaceSizeAction(private val receiver: ArchiverView) : () -> Unit {
    override fun invoke() {
        receiver.onSurfaceSizeChanged()
    }
}
