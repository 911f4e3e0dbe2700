package com.pelriza.searchlight.searchlight.archiver

import java.util.Date

/**
 * Bound reference to invalidateDataset on the given fragment with arity 2.
 */
internal class SearchlightFragmentOnTimeSet11(
    private val receiver: SearchlightFragment
) : Function2<Int, Date?, Unit> {
    override fun invoke(position: Int, date: Date?) {
        receiver.invalidateDataset(position, date)
    }
}
