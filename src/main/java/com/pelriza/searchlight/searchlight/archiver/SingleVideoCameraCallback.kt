/*
 * Adapts the fragment to the camera-device callback. Connection-state observation goes through the
 * presenter, bound to the archiver list. Item refreshes go to that list's adapter, and swipe
 * locking switches the fragment's scroll flag. Every member except context() requires a non-null
 * binding or presenter access.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.content.Context

import com.pelriza.searchlight.video_access.singlevideo.CameraDeviceCallback

class SingleVideoCameraCallback(private val fragment: SearchlightFragment) : CameraDeviceCallback {

    override fun startConnectionStateObserver() {
        fragment.presenter.observeConnectionState(fragment.binding!!.archiverRecyclerView, SearchlightFragmentStartConnectionStateObserver1)
    }

    override fun clearConnectionStateObserver() {
        fragment.presenter.clearConnectionStateDisposable()
    }

    override fun notifyItemChanged(position: Int) {
        val archiverRecyclerView = fragment.binding!!.archiverRecyclerView
        archiverRecyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * The value is inverted: locking the swipe sets canScroll to false, and unlocking sets it to
     * true.
     */
    override fun lockSwipe(lockSwipe: Boolean) {
        fragment.canScroll = !lockSwipe
    }

    override fun context(): Context? {
        return fragment.context
    }
}
