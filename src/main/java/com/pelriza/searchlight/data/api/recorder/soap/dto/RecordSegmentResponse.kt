/*
 * Maps one RecordSegment element to its start and end times, and missing either element fails
 * parsing because Simple XML elements are required by default.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "RecordSegment", strict = false)
data class RecordSegmentResponse @JvmOverloads constructor(
    @field:Element(name = "startTime") var startTime: RecordSegmentTimeResponse? = null,
    @field:Element(name = "endTime") var endTime: RecordSegmentTimeResponse? = null
)
