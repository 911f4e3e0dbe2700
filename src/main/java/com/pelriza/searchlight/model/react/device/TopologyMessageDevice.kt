/*
 * Gson root model holding the topology message's list of recorder entries.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class TopologyMessageDevice(
        @SerializedName("recorders") var recorders: ArrayList<Recorders>
)
