/*
 * Groups an Address with HTTP and HTTPS ports; any of the three may be null.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

data class LocalZone(
    @SerializedName("address") var address: Address?,
    @SerializedName("httpPort") var httpPort: Int?,
    @SerializedName("httpsPort") var httpsPort: Int?
)
