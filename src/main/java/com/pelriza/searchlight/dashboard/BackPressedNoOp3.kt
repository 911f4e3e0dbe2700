package com.pelriza.searchlight.dashboard

/**
 * File-private, argument-free function object whose invoke body is empty.
 */
private object BackPressedNoOp3 : () -> Unit {
    override fun invoke() {

    }

}
