/*
 * Asks the view's contract, when one is set, to change stream type with false.
 */
package com.pelriza.searchlight.view

internal class ConnectLiveChangeStreamLive(private val view: SingleVideoView) : () -> Unit {
    override fun invoke() {
        view.contract?.changeStreamType(false)
    }

}
