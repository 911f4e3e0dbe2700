/*
 * Gson model holding a list of address strings from the "string" JSON key.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class Address(
    @SerializedName("string")
    var address: ArrayList<String>
)
