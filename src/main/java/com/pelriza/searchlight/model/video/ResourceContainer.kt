/*
 * Mutable holder for one video resource: its ids, on-camera and PTZ flags, dome identifier, state
 * text and optional cell metadata.
 */
package com.pelriza.searchlight.model.video

import com.pelriza.searchlight.model.resource.cells.CellMetaData

class ResourceContainer(
    var id : Long = 0,
    var dvrId : String? = "-1",
    var isOncam : Boolean = false,
    var isPTZ : Boolean = false,
    var ptzDomeIdentifier : String = "",
    var resourceState : String = "",
    var cellMetaData : CellMetaData? = null,
) {
    override fun toString(): String {
        // The printed form leaves out resourceState and cellMetaData.
        return String.format("id: $id, dvrId: $dvrId isOncam: $isOncam, isPTZ: $isPTZ, domeId: $ptzDomeIdentifier")
    }
}
