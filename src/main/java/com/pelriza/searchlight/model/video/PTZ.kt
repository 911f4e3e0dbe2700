/*
 * Holds pan, tilt and zoom values for one camera command, with the companion's ZOOM and MOVE as
 * type codes.
 */
package com.pelriza.searchlight.model.video

class PTZ {

    var type: Int = 0

    var pan: Float = 0.0f

    var tilt: Float = 0.0f

    var zoom: Float = 0.0f

    companion object {
        const val ZOOM: Int = 0
        const val MOVE: Int = 1
    }
}
