/*
 * Tile id and name holder; id defaults to -1 when unset.
 */
package com.pelriza.searchlight.model

class CommandTile (

        var id: Long = -1,

        var name: String = "",

        var hasCumulativeView: Boolean = false
) {

    override fun toString(): String {
        return "tile $id, $name;"
    }
}
