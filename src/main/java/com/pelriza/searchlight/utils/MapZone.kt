/*
 * Gson fills zone and zoneId from JSON, and parseZones splits zoneId on spaces.
 */
package com.pelriza.searchlight.utils

import com.google.gson.annotations.SerializedName

data class MapZone(
        @SerializedName("zone")
        var zone: String? = null,
        @SerializedName("zoneId")
        var zoneId: String? = null
)
