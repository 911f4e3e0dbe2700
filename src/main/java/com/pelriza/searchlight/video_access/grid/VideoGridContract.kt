/*
 * Callbacks a grid screen provides: refreshing items, re-authorizing a recorder by id, and
 * reporting the three grid sizes and a single cell height.
 */
package com.pelriza.searchlight.video_access.grid

interface VideoGridContract {
    fun notifyItemChanged(position: Int)
    fun notifyDatasetChanged()
    fun reAuthorize(recorderId: String)
    fun getFirstGridSize(): Int
    fun getSecondGridSize(): Int
    fun getThirdGridSize(): Int
    fun getSingleCellHeight(): Int
}
