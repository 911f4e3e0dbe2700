package com.pelriza.searchlight.searchlight.archiver


/**
 * Bound reference to the fragment's showLoader with no arguments.
 */
internal class SearchlightFragmentSetupGridFragment1(
    private val receiver: SearchlightFragment
) : Function0<Unit> {
    override fun invoke() {
        receiver.showLoader()
    }
}
