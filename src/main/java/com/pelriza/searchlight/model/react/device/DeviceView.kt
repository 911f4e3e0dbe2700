/*
 * Holds one device record as Gson reads it from JSON. Each @SerializedName string is the JSON key
 * its property fills, so renaming a Kotlin property leaves the wire format unchanged, while
 * editing a key string changes which JSON field is read.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

/**
 * Only IPAddresses and id are declared non-null; every other field may be null when its key is
 * absent. Hash reads the key _hash, so its property name and JSON key differ.
 */
data class DeviceView(
    @SerializedName("IPAddresses") var IPAddresses: IPAddresses,
    @SerializedName("MACAddresses") var MACAddresses: MACAddresses?,
    @SerializedName("networkNames") var networkNames: NetworkNames?,
    @SerializedName("manufacturerName") var manufacturerName: String?,
    @SerializedName("manufacturerId") var manufacturerId: Int?,
    @SerializedName("familyName") var familyName: String?,
    @SerializedName("familyId") var familyId: Int?,
    @SerializedName("modelName") var modelName: String?,
    @SerializedName("modelId") var modelId: Int?,
    @SerializedName("id") var id: String,
    @SerializedName("serial") var serial: String?,
    @SerializedName("hwVersion") var hwVersion: String?,
    @SerializedName("swVersion") var swVersion: String?,
    @SerializedName("timeZoneInfo") var timeZoneInfo: TimeZoneInfo?,
    @SerializedName("addressZones") var addressZones: AddressZones?,
    @SerializedName("stationId") var stationId: String?,
    @SerializedName("patchList") var patchList: String?,
    @SerializedName("fpgaVersion") var fpgaVersion: String?,
    @SerializedName("maxIpChannels") var maxIpChannels: Int?,
    @SerializedName("maxAnalogChannels") var maxAnalogChannels: Int?,
    @SerializedName("_hash") var Hash: String?,
    @SerializedName("SeprobanDetails") var SeprobanDetails: SeprobanDetails?
)
