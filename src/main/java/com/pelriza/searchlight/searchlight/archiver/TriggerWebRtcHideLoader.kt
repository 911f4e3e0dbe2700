/*
 * Zero-argument function object that hides the fragment's loader when invoked.
 */
package com.pelriza.searchlight.searchlight.archiver

class TriggerWebRtcHideLoader(private val fragment: SearchlightFragment): () -> Unit{
    override fun invoke() {
        fragment.hideLoader()
    }
}
