/*
 * Sends the patch list to the view's contract and then sizes the privacy patch container from the
 * params.
 */
package com.pelriza.searchlight.view

import android.view.ViewGroup
import com.pelriza.searchlight.qadp.legacy.Patch

internal class OrientationPatchUpdate4(private val view: SingleVideoView, private val params: ViewGroup.LayoutParams) : (ArrayList<Patch>) -> Unit {
    override fun invoke(patches: ArrayList<Patch>) {
        view.contract?.updateAllPatches(patches)
        // If a contract is null, neither call runs; MATCH_PARENT (-1) or WRAP_CONTENT (-2) pass
        // unchanged.
        view.contract?.updatePrivacyPatchContainerSize(params.width, params.height)
    }

}
