/*
 * Holds one grid cell: its type, its height (250 by default), the cameras it shows, its adapter
 * position and a full-screen flag.
 */
package com.pelriza.searchlight.video_access.grid

import com.pelriza.searchlight.model.video.CameraDevice

class VideoGridCell(
    var cellType: Int,
    var cellHeight: Int = 250,
    var devices: Array<CameraDevice> = arrayOf(),
    var adapterPosition: Int = 0,
    var fullScreen: Boolean = false
) {
    override fun toString(): String {
        return "$cellHeight, $cellType ${devices.contentToString()}"
    }
}
