package com.pelriza.searchlight.searchlight.archiver


/**
 * Bound reference to setupReactSection with arity 2: two Double parameters and no return value.
 */
internal class SearchlightFragmentOnViewCreated3(
    private val receiver: SearchlightFragment
) : Function2<Double, Double, Unit> {
    override fun invoke(reactHeight: Double, videoHeight: Double) {
        receiver.setupReactSection(reactHeight, videoHeight)
    }
}
