package com.pelriza.searchlight.searchlight.archiver

import java.util.Date

/**
 * Bound reference to SearchlightFragment.invalidateDataset with arity 2, holding the fragment as
 * its receiver.
 */
internal class SearchlightFragmentOnPlayClick31(
    private val receiver: SearchlightFragment
) : Function2<Int, Date?, Unit> {
    override fun invoke(position: Int, date: Date?) {
        receiver.invalidateDataset(position, date)
    }
}
