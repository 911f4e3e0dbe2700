/*
 * Holds the address strings that the JSON lists under the key string.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class IPAddresses(
    @SerializedName("string") var IPAddresses: ArrayList<String>
)
