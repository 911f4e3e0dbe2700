/*
 * Binds a SectorDetails XML element to a data class; unknown child elements are skipped, but a
 * missing id or name fails parsing.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "SectorDetails", strict = false)
data class SectorDetailsResponse @JvmOverloads constructor(

    @field:Element(name = "id")
    var id: String? = null,

    @field:Element(name = "name")
    var name: String? = null
)
