/*
 * Gson maps JSON keys Address, Https and Http onto this server entry; toString joins them with
 * spaces.
 */
package com.pelriza.searchlight.model

import com.google.gson.annotations.SerializedName

class CesServer (

    @SerializedName("Address")
    var address: String,

    @SerializedName("Https")
    var https: String,

    @SerializedName("Http")
    var http: String

) {

    override fun toString(): String {
        return "$address $https $http"
    }
}
