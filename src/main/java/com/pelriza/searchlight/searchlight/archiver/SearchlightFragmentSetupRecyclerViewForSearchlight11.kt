/*
 * Tracks the archiver list's scroll states for the fragment, recording drag and settle phases in
 * the fragment's dragged and settled flags. When scrolling goes idle after both phases, it
 * compares the fragment's stored currentPosition with the list's current position. On a change it
 * stores the new position, resets playback, enables play only and shows the controls; otherwise it
 * only logs. Both flags are cleared in either branch, so the next check needs a fresh drag and
 * settle.
 */
package com.pelriza.searchlight.searchlight.archiver

import androidx.recyclerview.widget.RecyclerView
import com.pelriza.searchlight.extensions.getCurrentPosition
import timber.log.Timber

class SearchlightFragmentSetupRecyclerViewForSearchlight11(
    val fragment: SearchlightFragment
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        this.fragment.getScrollStateName(newState)
        // 1 is RecyclerView.SCROLL_STATE_DRAGGING, 2 is SCROLL_STATE_SETTLING and 0 is
        // SCROLL_STATE_IDLE.
        if (newState == 1) {
            this.fragment.dragged = true
        }
        if (newState == 2) {
            this.fragment.settled = true
        }
        // A drag that has settled and come to rest: check whether the visible item changed
        if (newState == 0 && this.fragment.dragged && this.fragment.settled) {
            if (this.fragment.currentPosition != this.fragment.binding!!.archiverRecyclerView.getCurrentPosition()) {
                this.fragment.currentPosition = this.fragment.binding!!.archiverRecyclerView.getCurrentPosition()
                Timber.d("Idle scroll state, position set to ${this.fragment.currentPosition}")
                this.fragment.dragged = false
                this.fragment.settled = false
                this.fragment.resetPlayback()
                this.fragment.enablePlayOnly()
                this.fragment.showControls()
            } else {
                Timber.i("Current position is not changed. ${this.fragment.currentPosition}")
                this.fragment.dragged = false
                this.fragment.settled = false
            }
        }
    }
}
