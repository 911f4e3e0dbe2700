/*
 * Callbacks a grid screen exposes for reaching its activity and context and for showing the grid
 * or a loader.
 */
package com.pelriza.searchlight.video_access.grid

import android.app.Activity
import android.content.Context

interface GridViewInterface {
    fun act(): Activity?
    fun ctx(): Context?
    fun showGrid()
    fun showLoader()
    fun hideLoader()
}
