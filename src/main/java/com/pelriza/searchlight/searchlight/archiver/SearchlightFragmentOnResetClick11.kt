package com.pelriza.searchlight.searchlight.archiver

import java.util.Date
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Bound reference to invalidateDataset on the given fragment with arity 2. Renaming that method
 * requires updating getName and getSignature.
 */
internal class SearchlightFragmentOnResetClick11(
    receiver: SearchlightFragment
) : FunctionReference(2, receiver), Function2<Int, Date, Unit> {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(SearchlightFragment::class.java)
    override fun getName() = "invalidateDataset"
    override fun getSignature() = "invalidateDataset(ILjava/util/Date;)V"
    override fun invoke(p1: Int, p2: Date) {
        (receiver as SearchlightFragment).invalidateDataset(p1, p2)
    }
}
