package com.pelriza.searchlight.searchlight.archiver

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection

/**
 * Bound reference to triggerWebRTCConnection with no arguments. The name and signature must track
 * that method.
 */
internal class SearchlightFragmentSetupGridFragment3(
    receiver: SearchlightFragment
) : FunctionReference(0, receiver), Function0<Unit> {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(SearchlightFragment::class.java)
    override fun getName() = "triggerWebRTCConnection"
    override fun getSignature() = "triggerWebRTCConnection()V"
    override fun invoke() {
        (receiver as SearchlightFragment).triggerWebRTCConnection()
    }
}
