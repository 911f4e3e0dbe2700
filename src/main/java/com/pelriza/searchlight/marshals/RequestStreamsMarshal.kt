/*
 * Writes a RequestStreams value as a run of RequestStream elements, one per array entry, in the
 * same shape RequestStreamMarshal uses for a single stream; reading returns only an empty
 * RequestStreams.
 */
package com.pelriza.searchlight.marshals

import com.pelriza.searchlight.model.video.RequestStreams
import java.io.IOException
import org.ksoap2.serialization.Marshal
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

class RequestStreamsMarshal : Marshal {

    override fun readInstance(parser: XmlPullParser?, namespace: String?, name: String?, expected: PropertyInfo?): Any {
        // The parser is never read, so incoming array contents are not rebuilt.
        return RequestStreams()
    }

    override fun register(envelope: SoapSerializationEnvelope?) {
        // The mapped element name starts lowercase, while each written item uses RequestStream.
        envelope?.addMapping("http://vendor.example/device_ws/", "requestStreams", RequestStreams::class.java, this)
    }

    @Throws(IOException::class)
    override fun writeInstance(writer: XmlSerializer?, instance: Any?) {
        this.apply {
            // The nullable cast lets a null instance or a null array write nothing, but a non-null
            // instance of another type still throws ClassCastException.
            val theValue = instance as RequestStreams?
            theValue?.arrayOfRequestStreams?.apply {
                // Items are written in array order with no wrapper element of their own, so the
                // caller's enclosing tag is the only container; an empty array writes nothing.
                for(item in this) {
                    writer?.startTag("", "RequestStream")
                    writer?.startTag("", "type")
                    writer?.attribute("http://vendor.example/device_ws/", "type", "MediaType")
                    writer?.text(item.type.name)
                    writer?.endTag("", "type")

                    writer?.startTag("", "sourceId")
                    writer?.attribute("http://vendor.example/device_ws/", "type", "string")
                    writer?.text(item.sourceId)
                    writer?.endTag("", "sourceId")

                    writer?.startTag("", "mediaId")
                    writer?.attribute("http://vendor.example/device_ws/", "type", "string")
                    writer?.text(item.mediaId)
                    writer?.endTag("", "mediaId")
                    writer?.endTag("", "RequestStream")
                }
            }
        }
    }
}
