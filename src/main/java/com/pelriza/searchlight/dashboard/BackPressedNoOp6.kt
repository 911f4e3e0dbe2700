package com.pelriza.searchlight.dashboard

/**
 * File-private stateless function object; calling invoke performs no action.
 */
private object BackPressedNoOp6 : () -> Unit {
    override fun invoke() {

    }

}
