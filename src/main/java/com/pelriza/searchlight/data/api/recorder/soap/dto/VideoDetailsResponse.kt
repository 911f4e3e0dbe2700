package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Unknown children are skipped; encoderId must be present, while an absent codec or resolutionHint
 * stays null.
 */
@Root(name = "VideoDetails", strict = false)
data class VideoDetailsResponse @JvmOverloads constructor(

    @field:Element(name = "encoderId")
    var encoderId: String? = null,

    @field:Element(name = "codec", required = false)
    var codec: String? = null,

    @field:Element(name = "resolutionHint", required = false)
    var resolutionHint: Int? = null
)
