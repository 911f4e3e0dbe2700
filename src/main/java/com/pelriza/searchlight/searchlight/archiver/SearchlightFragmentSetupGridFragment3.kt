package com.pelriza.searchlight.searchlight.archiver


/**
 * Bound reference to triggerWebRTCConnection with no arguments.
 */
internal class SearchlightFragmentSetupGridFragment3(
    private val receiver: SearchlightFragment
) : Function0<Unit> {
    override fun invoke() {
        receiver.triggerWebRTCConnection()
    }
}
