package com.pelriza.searchlight.view

import com.pelriza.searchlight.qadp.legacy.Patch
import kotlin.jvm.internal.Ref

/**
 * Width and height come from shared float refs, so the values read are whatever they hold when
 * invoke runs.
 */
internal class ChangeSurfaceSizePatches(private val view: SingleVideoView, private val scaledWidth: Ref.FloatRef, private val scaledHeight: Ref.FloatRef) : (ArrayList<Patch>) -> Unit {

    override fun invoke(p1: ArrayList<Patch>) {
        // Shows the patch layer before updating patches so the new patches appear on a visible
        // layer.
        view.contract?.showPrivacyPatchLayer()
        view.contract?.updateAllPatches(p1)
        // Floats are truncated toward zero, so 640.9 becomes 640.
        view.contract?.updatePrivacyPatchContainerSize(scaledWidth.element.toInt(), scaledHeight.element.toInt())
        view.hideLoader()
        view.hideMessageForUser()
    }

}
