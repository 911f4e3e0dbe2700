package com.pelriza.searchlight.dashboard

/**
 * Stateless, argument-free function object whose invoke does nothing.
 */
internal object OnCreateNoOp : () -> Unit {
    override fun invoke() {

    }
}
