/*
 * Gson model of a device's time zone: a base zoneBias plus standard and daylight biases, with
 * their names and change dates kept as strings. Recorders.toDVRObject adds one of the two biases
 * to zoneBias.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class TimeZoneInfo(
        @SerializedName("autoAdjust") var autoAdjust: Boolean?,
        @SerializedName("zoneBias") var zoneBias: Int,
        @SerializedName("standardName") var standardName: String,
        @SerializedName("standardDate") var standardDate: String?,
        @SerializedName("standardBias") var standardBias: Int,
        @SerializedName("daylightName") var daylightName: String?,
        @SerializedName("daylightDate") var daylightDate: String?,
        @SerializedName("daylightBias") var daylightBias: Int)
