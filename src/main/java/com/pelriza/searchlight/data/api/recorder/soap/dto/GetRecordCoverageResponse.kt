/*
 * Describes the XML shape of a GetRecordCoverage SOAP reply so Simple XML can read it. The
 * envelope holds a body carrying either a fault or a response, and the response holds the recorded
 * segments.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.NamespaceList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

private const val ACTION = "GetRecordCoverage"
private const val RESPONSE = "GetRecordCoverageResponse"
private const val RESULT = "GetRecordCoverageResult"

@Root(name = "soap:Envelope", strict = false)
@NamespaceList(
    Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"),
    Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"),
    Namespace(reference = "http://schemas.xmlsoap.org/soap/encoding/", prefix = "enc"),
    Namespace(reference = "http://schemas.xmlsoap.org/soap/envelope/", prefix = "soap"),
    Namespace(reference = "http://devices.example/device_ws/", prefix = "mc")
)
data class GetRecordCoverageResponse(
    @field:Element(name = "Body", required = true) @param:Element(name = "Body", required = true) val body: GetRecordCoverageBody
) {

    /**
     * Both children are optional, so a reply with only a fault, or only a response, still parses,
     * and callers check which one is present.
     */
    @Root(name = "Body", strict = false)
    data class GetRecordCoverageBody @JvmOverloads constructor(
        @field:Element(name = "Fault", required = false) override var fault: FaultResponse? = null,
        @field:Element(name = RESPONSE, required = false) override var response: Response? = null
    ) : CommonBodyResponse<GetRecordCoverageBody.Response> {

        /**
         * The Path makes the reader look for RecordSegment elements inside a
         * GetRecordCoverageResult child, and with none present segments stays null.
         */
        @Root(name = RESULT, strict = false)
        data class Response(
            @field:ElementList(inline = true, name = "RecordSegment", required = false) @field:Path(RESULT) var segments: List<RecordSegmentResponse>? = null
        )
    }
}
