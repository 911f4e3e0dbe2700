/*
 * Describes one camera channel with its video details and derives PTZ and offline state from ptzId
 * and status.
 */
package com.pelriza.searchlight.model.react

import com.pelriza.searchlight.model.video.VideoDetails

class Device (

        var localDVRChannelId: String,

        var ptzId: String,

        var cameraName: String,

        var video: Array<VideoDetails>,

        var cellMetadata: String?,

        var status: String

) {
    /**
     * Any non-empty ptzId, even one of only spaces, counts as PTZ.
     */
    val isPTZ: Boolean
        get() = this.ptzId.isNotEmpty()

    /**
     * Case-insensitive, so "OFFLINE" also counts.
     */
    val isOffline: Boolean
        get() = this.status.equals("offline", ignoreCase = true)

    override fun toString(): String {
        return "Device [${this.localDVRChannelId}; ${this.ptzId}; ${this.cameraName}; ${this.cellMetadata}; ${this.status}]"
    }
}
