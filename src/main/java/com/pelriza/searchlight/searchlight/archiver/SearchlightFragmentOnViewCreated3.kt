package com.pelriza.searchlight.searchlight.archiver

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Bound reference to setupReactSection with arity 2. The descriptor (DD)V means two Double
 * parameters and no return value.
 */
internal class SearchlightFragmentOnViewCreated3(
    receiver: SearchlightFragment
) : FunctionReference(2, receiver), Function2<Double, Double, Unit> {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(SearchlightFragment::class.java)
    override fun getName() = "setupReactSection"
    override fun getSignature() = "setupReactSection(DD)V"
    override fun invoke(p1: Double, p2: Double) {
        (receiver as SearchlightFragment).setupReactSection(p1, p2)
    }
}
