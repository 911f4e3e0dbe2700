/*
 * Tracks a scroll gesture in the fragment's dragged and settled flags. When a scroll that was both
 * dragged and flung comes to rest, it copies the list's resting position into the fragment and
 * shows controls. The listener keeps no state of its own; every flag and position lives on the
 * fragment.
 */
package com.pelriza.searchlight.searchlight.archiver

import androidx.recyclerview.widget.RecyclerView

import com.pelriza.searchlight.extensions.getCurrentPosition

import timber.log.Timber

class SearchlightScrollListener(private val fragment: SearchlightFragment) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        fragment.getScrollStateName(newState)

        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            fragment.dragged = true
        }

        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            fragment.settled = true
        }

        // A drag released without a settling phase leaves both flags unchanged, so they carry into
        // the next gesture.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && fragment.dragged && fragment.settled) {

            // Example: currentPosition 2 and the list rests on 3, so the position becomes 3 and
            // controls show. If it rests on 2, only the flags are cleared.
            if (fragment.currentPosition != fragment.binding!!.archiverRecyclerView.getCurrentPosition()) {

                fragment.currentPosition = fragment.binding!!.archiverRecyclerView.getCurrentPosition()
                Timber.d("Idle scroll state, position set to ${fragment.currentPosition}")

                fragment.dragged = false
                fragment.settled = false

                fragment.showControls()
            } else {
                Timber.i("Current position is not changed. ${fragment.currentPosition}")
                fragment.dragged = false
                fragment.settled = false
            }
        }
    }
}
