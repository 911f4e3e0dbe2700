/*
 * View side of the Searchlight screen: it sets up video cells, receives surface lifecycle events
 * by adapter position, shows, hides and places controls, disables playback, and tears down earlier
 * sessions.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.content.Context

import com.pelriza.searchlight.base.BaseViewInterface
import com.pelriza.searchlight.video_access.grid.VideoGridCell

interface SearchlightViewInterface : BaseViewInterface {
    fun setupVideoCells(cells: Array<VideoGridCell>)
    val videoMode: SearchlightFragment.VideoMode
    fun applicationContext(): Context?
    fun toolbarHeight(): Int
    fun disablePlaybackButtons()
    fun disconnectPreviousRecorderSession()
    fun disconnectPreviousChannel()
    fun hideVideoContainer()
    /**
     * Both heights default to 0.0, so callers may omit either one.
     */
    fun initializeReactSection(reactHeight: Double = 0.0, videoHeight: Double = 0.0)
    fun onSurfaceCreated(adapterPosition: Int)
    /**
     * The default body is empty, so implementers may ignore surface changes.
     */
    fun onSurfaceChanged(adapterPosition: Int) {}
    fun onSurfaceDestroyed(adapterPosition: Int)
    fun hideControls()
    fun showControls()
    fun moveControlsToTheBottomOfVideoContainer()
}
