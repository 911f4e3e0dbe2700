package com.pelriza.searchlight.searchlight.archiver


/**
 * Bound reference to the fragment's hideLoader with no arguments.
 */
internal class SearchlightFragmentSetupGridFragment2(
    private val receiver: SearchlightFragment
) : Function0<Unit> {
    override fun invoke() {
        receiver.hideLoader()
    }
}
