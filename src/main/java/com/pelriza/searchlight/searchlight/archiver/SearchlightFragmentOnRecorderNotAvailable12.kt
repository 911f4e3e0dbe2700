/*
 * Singleton zero-argument callback whose invoke has no effect and returns Unit.
 */
package com.pelriza.searchlight.searchlight.archiver

// No-op callback.
internal object SearchlightFragmentOnRecorderNotAvailable12 : Function0<Unit> {
    override fun invoke() {
    }
}
