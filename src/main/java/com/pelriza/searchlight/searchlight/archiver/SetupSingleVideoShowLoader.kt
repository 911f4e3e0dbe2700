/*
 * Zero-argument function object that shows the fragment's loader when invoked.
 */
package com.pelriza.searchlight.searchlight.archiver

class SetupSingleVideoShowLoader(private val fragment: SearchlightFragment): () -> Unit{
    override fun invoke() {
        fragment.showLoader()
    }
}
