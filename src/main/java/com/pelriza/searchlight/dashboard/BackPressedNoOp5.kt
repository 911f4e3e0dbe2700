package com.pelriza.searchlight.dashboard

/**
 * File-private function object with no arguments that does nothing when invoked.
 */
private object BackPressedNoOp5 : () -> Unit {
    override fun invoke() {

    }

}
