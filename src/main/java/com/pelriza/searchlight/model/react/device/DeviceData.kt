/*
 * Gson model for one camera channel, holding its identifiers, name, status, video list and
 * optional metadata.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

/**
 * Only cellMetadata is declared nullable, so its absence is an expected case.
 */
data class DeviceData(
    @SerializedName("localDVRChannelId")
    var localDVRChannelId: String,
    @SerializedName("cameraName")
    var cameraName: String,
    @SerializedName("ptzId")
    var ptzId: String,
    @SerializedName("status")
    var status: String,
    @SerializedName("video")
    var video: ArrayList<Video>,
    @SerializedName("cellMetadata")
    var cellMetadata: String?
)
