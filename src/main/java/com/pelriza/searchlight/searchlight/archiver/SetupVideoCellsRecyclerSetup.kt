/*
 * Zero-argument function object that runs the fragment's Searchlight recycler setup.
 */
package com.pelriza.searchlight.searchlight.archiver

class SetupVideoCellsRecyclerSetup(private val fragment: SearchlightFragment): () -> Unit{
    override fun invoke() {
        fragment.setupRecyclerViewForSearchlight()
    }
}
