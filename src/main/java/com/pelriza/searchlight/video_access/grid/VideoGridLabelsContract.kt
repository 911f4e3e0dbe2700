/*
 * Callbacks for a cell's time label, its overlay and label visibility, and redrawing its item.
 */
package com.pelriza.searchlight.video_access.grid

interface VideoGridLabelsContract {
    fun updateTimeLabel(value: String)
    fun changeTextOverlayVisibility(isVisible: Boolean)
    fun notifyItemChanged()
    fun changeLabelsVisibility(visible: Int)
}
