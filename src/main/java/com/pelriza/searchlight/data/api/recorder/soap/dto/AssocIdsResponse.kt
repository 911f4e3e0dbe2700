package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * The ids associated with a channel, each in a string element; audio channel ids are among them.
 */
@Root(name = "assocIds", strict = false)
data class AssocIdsResponse @JvmOverloads constructor(
    @field:ElementList(entry = "string", inline = true, required = false)
    var list: List<String>? = null
)
