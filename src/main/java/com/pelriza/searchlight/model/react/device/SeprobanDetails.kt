/*
 * Gson model pairing a SeprobanID string with optional BankInfo; either may be null.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class SeprobanDetails(
        @SerializedName("SeprobanID") var SeprobanID: String?,
        @SerializedName("BankInfo") var BankInfo: BankInfo?)
