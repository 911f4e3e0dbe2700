/*
 * Implements single-video controls by forwarding each call to the fragment, its view binding or
 * its hosting activity. Re-authorization reruns the presenter's connection-type check. It passes
 * lambdas that show and hide the fragment's loader, rebuild the single-video list from saved
 * preferences starting at position 0, and start WebRTC.
 */
package com.pelriza.searchlight.searchlight.archiver

import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.singlevideo.SingleVideoControlsContract

class SingleVideoControlsImpl(private val fragment: SearchlightFragment) : SingleVideoControlsContract {

    override fun toolbarHeight(): Int {
        // Returns 0 when the fragment has no contract attached.
        return fragment.contract?.toolbarHeight() ?: 0
    }

    /**
     * Nothing is called when the activity is null. A non-null activity of another type makes the
     * cast throw.
     */
    override fun showOrHidePTZControlModeDropDownMenu(visible: Int) {
        (fragment.activity as DashboardActivity?)?.showOrHidePTZControlModeDropDownMenu(visible)
    }

    override fun showUI() {
        fragment.showUI()
    }

    override fun reAuthorizeSingleVideo() {
        // The intent is null when the fragment has no activity. The setup lambda always starts the
        // rebuilt list at position 0.
        fragment.presenter.checkConnectionType(fragment.activity?.intent,
                showLoader = { fragment.showLoader() },
                hideLoader = { fragment.hideLoader() },
                setup = {
                    val singleVideoCells = UserPreferencesHelper.retrieveSingleVideoCells(fragment.context)
                    fragment.setupRecyclerViewForSingleVideo(position = 0, baseVideoArray = singleVideoCells)
                },
                triggerWebRTCConnection = {
                    fragment.triggerWebRTCConnection()
                })
    }

    override fun changePlayPauseState(state: Boolean) {
        // The binding must be non-null here, or the call throws.
        fragment.binding!!.controls.play.isChecked = state
    }

    override fun notifyItemChanged(position: Int) {
        // Refreshes only the given adapter position. A list without an adapter is skipped.
        fragment.binding!!.archiverRecyclerView.adapter?.notifyItemChanged(position)
    }

    override fun validateStreamQualityUniqueness() {
    }
}
