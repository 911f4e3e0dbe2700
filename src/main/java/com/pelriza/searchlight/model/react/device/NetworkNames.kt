/*
 * Gson wrapper reading the JSON "string" array as network name strings.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class NetworkNames(
        @SerializedName("string") var string: ArrayList<String>)
