package com.pelriza.searchlight.searchlight.archiver

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Bound reference to the fragment's showLoader with no arguments. The name and signature must
 * match that method.
 */
internal class SearchlightFragmentSetupGridFragment1(
    receiver: SearchlightFragment
) : FunctionReference(0, receiver), Function0<Unit> {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(SearchlightFragment::class.java)
    override fun getName() = "showLoader"
    override fun getSignature() = "showLoader()V"
    override fun invoke() {
        (receiver as SearchlightFragment).showLoader()
    }
}
