/*
 * Holds four margins and a patch size; left and top start at -1.
 */
package com.pelriza.searchlight.qadp.legacy

class Patch(
    var leftMargin: Int,
    var topMargin: Int,
    var rightMargin: Int,
    var bottomMargin: Int,
    var patchWidth: Int,
    var patchHeight: Int,
) {
    var left = -1
    var top = -1
}
