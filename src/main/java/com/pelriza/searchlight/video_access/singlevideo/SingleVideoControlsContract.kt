/*
 * Single-video control operations: UI display, play/pause, PTZ menu visibility, stream quality
 * checks, re-authorizing, item refresh and toolbar height.
 */
package com.pelriza.searchlight.video_access.singlevideo

interface SingleVideoControlsContract {
    fun showUI()
    fun validateStreamQualityUniqueness()
    fun reAuthorizeSingleVideo()
    fun changePlayPauseState(active: Boolean)
    fun showOrHidePTZControlModeDropDownMenu(visible: Int)
    fun notifyItemChanged(position: Int)
    fun toolbarHeight(): Int
}
