package com.pelriza.searchlight.dashboard

/**
 * Create callback that does nothing.
 */
private object OnCreateNoOp : () -> Unit {
    override fun invoke() {

    }
}
