/*
 * Wraps the device payload carried under the JSON key deviceData.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class Devices(
    @SerializedName("deviceData") var deviceData: DeviceData
)
