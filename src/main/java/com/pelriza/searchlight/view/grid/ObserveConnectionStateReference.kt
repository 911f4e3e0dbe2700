package com.pelriza.searchlight.view.grid

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to observeConnectionState, invoked on the grid held as receiver.
 */
private class ObserveConnectionStateReference(grid: VideoGridView) : (() -> Unit), FunctionReferenceImpl(0, grid, VideoGridView::class.java, "observeConnectionState", "observeConnectionState()V", 0) {

    override fun invoke() {
        (receiver as VideoGridView).observeConnectionState()
    }
}
