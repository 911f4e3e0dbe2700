package com.pelriza.searchlight.dashboard

/**
 * Stateless function object taking no arguments; invoking it has no effect.
 */
internal object BackPressedNoOp2 : () -> Unit {
    override fun invoke() {

    }

}
