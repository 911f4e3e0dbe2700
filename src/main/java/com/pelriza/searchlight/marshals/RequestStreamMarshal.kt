/*
 * Writes one RequestStream as a RequestStream element holding type, sourceId and mediaId children,
 * each tagged with a type attribute in the vendor namespace; reading returns only an empty
 * RequestStream.
 */
package com.pelriza.searchlight.marshals

import com.pelriza.searchlight.model.video.RequestStream
import java.io.IOException
import org.ksoap2.serialization.Marshal
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class RequestStreamMarshal : Marshal {

    override fun readInstance(parser: XmlPullParser?, namespace: String?, name: String?, expected: PropertyInfo?): Any {
        // The parser is never touched, so any incoming field values are not copied into the
        // returned object.
        return RequestStream()
    }

    override fun register(envelope: SoapSerializationEnvelope?) {
        // Registered under the vendor namespace, not envelope.xsd, unlike the enum and number
        // marshals.
        envelope?.addMapping("http://vendor.example/device_ws/", "RequestStream", RequestStream::class.java, this)
    }

    @Throws(IOException::class)
    override fun writeInstance(writer: XmlSerializer?, instance: Any?) {
        this.apply {
            // The cast runs before any null check, so a wrong-typed or null instance throws even
            // when writer is null.
            val theValue = instance as RequestStream
            writer?.startTag("", "RequestStream")
            writer?.startTag("", "type")
            // The attribute names each child's schema type: MediaType for type, string for the two
            // ids.
            writer?.attribute("http://vendor.example/device_ws/", "type", "MediaType")
            // The enum constant's name is written, the same text MediaTypeMarshal produces and
            // accepts.
            writer?.text(theValue.type.name)
            writer?.endTag("", "type")

            writer?.startTag("", "sourceId")
            writer?.attribute("http://vendor.example/device_ws/", "type", "string")
            writer?.text(theValue.sourceId)
            writer?.endTag("", "sourceId")

            writer?.startTag("", "mediaId")
            writer?.attribute("http://vendor.example/device_ws/", "type", "string")
            writer?.text(theValue.mediaId)
            writer?.endTag("", "mediaId")
            writer?.endTag("", "RequestStream")
        }
    }
}
