/*
 * Maps the SOAP envelope returned for a channel-sector request: a required body holding either a
 * fault or a response with a list of sector entries. The body implements CommonBodyResponse, so
 * the same fault-then-response checks used for other envelopes can be applied to it.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.NamespaceList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

@NamespaceList(
    Namespace(prefix = "xsi", reference = "http://www.w3.org/2001/XMLSchema-instance"),
    Namespace(prefix = "xsd", reference = "http://www.w3.org/2001/XMLSchema"),
    Namespace(prefix = "enc", reference = "http://schemas.xmlsoap.org/soap/encoding/"),
    Namespace(prefix = "soap", reference = "http://schemas.xmlsoap.org/soap/envelope/"),
    Namespace(prefix = "mc", reference = "http://pelriza.com/device_ws/")
)
/**
 * Non-strict parsing ignores undeclared elements, while a missing Body fails deserialization
 * because it is required.
 */
@Root(name = "soap:Envelope", strict = false)
data class GetChannelSectorDetailsResponse(
    @field:Element(name = "Body", required = true)
    @param:Element(name = "Body", required = true)
    val body: GetChannelSectorDetailsBody
) {
    @Root(name = "Body", strict = false)
    data class GetChannelSectorDetailsBody @JvmOverloads constructor(
        @field:Element(name = "Fault", required = false)
        override var fault: FaultResponse? = null,
        @field:Element(name = "GetChannelSectorDetailsResponse", required = false)
        override var response: Response? = null
    ) : CommonBodyResponse<GetChannelSectorDetailsBody.Response> {

        /**
         * Each SectorDetails element sitting directly inside GetChannelSectorDetailsResult is
         * collected without a wrapping list element, and because the list is optional, a result
         * with no sector entries still parses.
         */
        @Root(name = "GetChannelSectorDetailsResult", strict = false)
        data class Response(
            @field:ElementList(name = "SectorDetails", inline = true, required = false)
            @field:Path(value = "GetChannelSectorDetailsResult")
            var sectors: List<SectorDetailsResponse>? = null
        )
    }
}
