/*
 * Keeps a segment boundary's tm and ticks element text as raw, unparsed strings.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element

data class RecordSegmentTimeResponse @JvmOverloads constructor(
    @field:Element(name = "tm") var date: String? = null,
    @field:Element(name = "ticks") var ticks: String? = null
)
