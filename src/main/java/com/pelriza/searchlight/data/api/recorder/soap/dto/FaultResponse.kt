package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * A SOAP 1.1 fault; its text (toString) goes into the error raised for it.
 */
@Root(name = "Fault", strict = false)
data class FaultResponse @JvmOverloads constructor(
    @field:Element(name = "faultcode", required = false)
    var faultCode: String? = null,
    @field:Element(name = "faultstring", required = false)
    var faultString: String? = null
)
