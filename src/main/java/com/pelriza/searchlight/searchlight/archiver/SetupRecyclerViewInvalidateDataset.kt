/*
 * Function object that passes a grid cell position and a proposed timestamp on to the fragment's
 * invalidateDataset.
 */
package com.pelriza.searchlight.searchlight.archiver

import java.util.Date

class SetupRecyclerViewInvalidateDataset(private val fragment: SearchlightFragment) : (Int, Date) -> Unit {
    override fun invoke(gridCellPosition: Int, proposedTimestamp: Date) {
        fragment.invalidateDataset(gridCellPosition, proposedTimestamp)
    }
}
