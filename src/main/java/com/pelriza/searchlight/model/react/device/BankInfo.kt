/*
 * Gson model for bank details, with JSON keys matching the capitalised Kotlin names and every
 * field nullable.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class BankInfo(
    @SerializedName("BankID")
    var BankID: String?,
    @SerializedName("Location")
    var Location: String?,
    @SerializedName("Phone1")
    var Phone1: String?,
    @SerializedName("Phone2")
    var Phone2: String?,
    @SerializedName("Phone3")
    var Phone3: String?
)
