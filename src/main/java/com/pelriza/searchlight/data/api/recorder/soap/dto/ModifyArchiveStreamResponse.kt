/*
 * Describes the XML shape of the modify-archive-stream SOAP reply, where only a fault matters
 * because the success element carries no kept data.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.NamespaceList
import org.simpleframework.xml.Root

private const val ACTION = "CreateLiveRequest"
private const val RESPONSE = "CreateLiveRequestResponse"

@Root(name = "soap:Envelope", strict = false)
@NamespaceList(
    Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"),
    Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"),
    Namespace(reference = "http://schemas.xmlsoap.org/soap/encoding/", prefix = "enc"),
    Namespace(reference = "http://schemas.xmlsoap.org/soap/envelope/", prefix = "soap"),
    Namespace(reference = "http://devices.example/device_ws/", prefix = "mc")
)
data class ModifyArchiveStreamResponse(
    @field:Element(name = "Body", required = true) @param:Element(name = "Body", required = true) val body: ModifyArchiveStreamBody
) {

    /**
     * The response is typed Unit with a Unit default, so it is never null whether or not the
     * success element appears, and only the fault field tells failure apart.
     */
    @Root(name = "Body", strict = false)
    data class ModifyArchiveStreamBody @JvmOverloads constructor(
        @field:Element(name = "Fault", required = false) override var fault: FaultResponse? = null,
        @field:Element(name = RESPONSE, required = false) override var response: Unit = Unit
    ) : CommonBodyResponse<Unit>
}
