package com.pelriza.searchlight.searchlight.archiver

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Bound reference to the fragment's hideLoader with no arguments. The name and signature must
 * match that method.
 */
internal class SearchlightFragmentSetupGridFragment2(
    receiver: SearchlightFragment
) : FunctionReference(0, receiver), Function0<Unit> {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(SearchlightFragment::class.java)
    override fun getName() = "hideLoader"
    override fun getSignature() = "hideLoader()V"
    override fun invoke() {
        (receiver as SearchlightFragment).hideLoader()
    }
}
