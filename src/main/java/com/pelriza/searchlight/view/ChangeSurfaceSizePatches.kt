package com.pelriza.searchlight.view

import com.pelriza.searchlight.qadp.legacy.Patch

/**
 * Width and height are the scaled surface size computed before the patches were calculated.
 */
internal class ChangeSurfaceSizePatches(private val view: SingleVideoView, private val scaledWidth: Float, private val scaledHeight: Float) : (ArrayList<Patch>) -> Unit {

    override fun invoke(patches: ArrayList<Patch>) {
        // Shows the patch layer before updating patches so the new patches appear on a visible
        // layer.
        view.contract?.showPrivacyPatchLayer()
        view.contract?.updateAllPatches(patches)
        // Floats are truncated toward zero, so 640.9 becomes 640.
        view.contract?.updatePrivacyPatchContainerSize(scaledWidth.toInt(), scaledHeight.toInt())
        view.hideLoader()
        view.hideMessageForUser()
    }

}
