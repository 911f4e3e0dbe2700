package com.pelriza.searchlight.searchlight.archiver

import java.util.Date

/**
 * Bound reference to SearchlightFragment.invalidateDataset with arity 2, holding the fragment as
 * its receiver.
 */
internal class SearchlightFragmentOnPlayClick31(
    private val receiver: SearchlightFragment
) : Function2<Int, Date?, Unit> {
    override fun invoke(p1: Int, p2: Date?) {
        receiver.invalidateDataset(p1, p2)
    }
}
