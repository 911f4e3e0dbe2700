/*
 * Callbacks for a grid to open one video or re-authorize a recorder.
 */
package com.pelriza.searchlight.searchlight.archiver

interface SearchlightGridContract {
    fun showSingleVideo(position: Int)
    fun reAuthorizeGrid(recorderId: String)
}
