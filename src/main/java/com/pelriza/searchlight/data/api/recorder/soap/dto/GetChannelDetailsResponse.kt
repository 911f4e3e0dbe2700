/*
 * Maps the SOAP envelope returned for a channel-details request onto Simple XML classes. The
 * required body holds either a fault or a response whose fields sit under GetChannelDetailsResult.
 * The body implements CommonBodyResponse, so the mapping functions can check fault and then
 * response through that shared interface before building the domain object.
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
 * With strict set to false, elements not declared here are skipped rather than failing the parse;
 * a missing Body still fails deserialization because it is required.
 */
@Root(name = "soap:Envelope", strict = false)
data class GetChannelDetailsResponse(
    @field:Element(name = "Body", required = true)
    @param:Element(name = "Body", required = true)
    val body: GetChannelDetailsBody
) {
    @Root(name = "Body", strict = false)
    data class GetChannelDetailsBody @JvmOverloads constructor(
        @field:Element(name = "Fault", required = false)
        override var fault: FaultResponse? = null,
        @field:Element(name = "GetChannelDetailsResponse", required = false)
        override var response: Response? = null
    ) : CommonBodyResponse<GetChannelDetailsBody.Response> {

        @Root(name = "GetChannelDetailsResult", strict = false)
        data class Response @JvmOverloads constructor(
            @field:Element(name = "id", required = false)
            @field:Path("GetChannelDetailsResult")
            var id: String? = null,
            @field:Element(name = "name", required = false)
            @field:Path("GetChannelDetailsResult")
            var name: String? = null,
            @field:ElementList(name = "VideoDetails", inline = true, required = false)
            @field:Path("GetChannelDetailsResult/video")
            var videoDetails: List<VideoDetailsResponse>? = null,
            @field:Element(name = "assocIds", required = false)
            @field:Path("GetChannelDetailsResult")
            var assocIds: AssocIdsResponse? = null
        )
    }
}
