package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.NamespaceList
import org.simpleframework.xml.Root

/**
 * Same SOAP namespace prefixes as the channel details envelope, needed to resolve the prefixed
 * element names.
 */
@NamespaceList(
    Namespace(prefix = "xsi", reference = "http://www.w3.org/2001/XMLSchema-instance"),
    Namespace(prefix = "xsd", reference = "http://www.w3.org/2001/XMLSchema"),
    Namespace(prefix = "enc", reference = "http://schemas.xmlsoap.org/soap/encoding/"),
    Namespace(prefix = "soap", reference = "http://schemas.xmlsoap.org/soap/envelope/"),
    Namespace(prefix = "mc", reference = "http://pelriza.com/device_ws/")
)
/**
 * Matched by the soap:Envelope root name; with strict = false, elements not declared here are
 * skipped instead of failing the parse.
 */
@Root(name = "soap:Envelope", strict = false)
data class CreateArchiveRequestResponse(
    @field:Element(name = "Body", required = true)
    @param:Element(name = "Body", required = true)
    val body: CreateArchiveRequestBody
) {
    /**
     * Either fault or response may be present; both default to null so a fault-only body still
     * deserializes.
     */
    @Root(name = "Body", strict = false)
    data class CreateArchiveRequestBody @JvmOverloads constructor(
        @field:Element(name = "Fault", required = false)
        override var fault: FaultResponse? = null,
        @field:Element(name = "CreateArchiveRequestResponse", required = false)
        override var response: Response? = null
    ) : CommonBodyResponse<CreateArchiveRequestBody.Response> {

        /**
         * The result is the path of the stream to open, e.g. "/streams/1".
         */
        @Root(name = "CreateArchiveRequestResponse", strict = false)
        data class Response @JvmOverloads constructor(
            @field:Element(name = "CreateArchiveRequestResult", required = false)
            var result: String? = null
        )
    }
}
