/*
 * Callbacks for resizing a list of patches with their margins, and the privacy patch container.
 */
package com.pelriza.searchlight.view.grid

import com.pelriza.searchlight.qadp.legacy.Patch

import java.util.ArrayList

interface GridAdapterContract {

    fun updatePatchSizeAndMargins(patches: ArrayList<Patch>)

    fun updatePrivacyPatchContainerSize(width: Int, height: Int)

}
