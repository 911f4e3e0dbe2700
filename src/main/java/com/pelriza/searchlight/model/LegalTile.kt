/*
 * Tile holder with final-view and root flags; its toString leaves out isRoot.
 */
package com.pelriza.searchlight.model

class LegalTile(
        var id: Long = -1,
        var name: String = "",
        var isFinalView: Boolean = false,
        var isRoot: Boolean = false
) {
    override fun toString(): String {
        return "|tile:$id, name:$name, isFinal:$isFinalView|"
    }
}
