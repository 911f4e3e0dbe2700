/*
 * Asks the view's contract, when one is set, to change stream type with true.
 */
package com.pelriza.searchlight.view

internal class ConnectArchiveChangeStreamLive(private val view: SingleVideoView) : () -> Unit {
    override fun invoke() {
        view.contract?.changeStreamType(true)
    }

}
