/*
 * Gson model wrapping a single LocalZone read from the "localZone" JSON key.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class AddressZones(
    @SerializedName("localZone")
    var localZone: LocalZone
)
