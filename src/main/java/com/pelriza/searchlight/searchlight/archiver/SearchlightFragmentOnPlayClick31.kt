package com.pelriza.searchlight.searchlight.archiver

import java.util.Date
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Bound reference to SearchlightFragment.invalidateDataset with arity 2, holding the fragment as
 * its receiver. The name and signature below must match that method.
 */
internal class SearchlightFragmentOnPlayClick31(
    receiver: SearchlightFragment
) : FunctionReference(2, receiver), Function2<Int, Date, Unit> {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(SearchlightFragment::class.java)
    override fun getName() = "invalidateDataset"
    /**
     * The JVM descriptor (ILjava/util/Date;)V means an Int and a Date parameter with a void
     * return.
     */
    override fun getSignature() = "invalidateDataset(ILjava/util/Date;)V"
    override fun invoke(p1: Int, p2: Date) {
        (receiver as SearchlightFragment).invalidateDataset(p1, p2)
    }
}
