/*
 * Declares three view callbacks: show the UI, move and scale a privacy patch.
 */
package com.pelriza.searchlight.view

interface ZoomableSurfaceViewContract {
    fun showUI()
    fun movePrivacyPatchContainer(dx: Float, dy: Float)
    fun scalePrivacyPatch(scale: Float, width: Int, height: Int)
}
