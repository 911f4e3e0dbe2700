/*
 * Gson wrapper reading the JSON "string" array as MAC address strings.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class MACAddresses(
        @SerializedName("string") var MACAddresses: ArrayList<String>)
