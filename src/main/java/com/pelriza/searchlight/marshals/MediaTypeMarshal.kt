/*
 * Maps the MediaType enum to and from element text under the envelope's xsd namespace, writing
 * each constant's name so it reads back through valueOf.
 */
package com.pelriza.searchlight.marshals

import com.pelriza.searchlight.model.video.MediaType
import java.io.IOException
import org.ksoap2.serialization.Marshal
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

class MediaTypeMarshal : Marshal {

    @Throws(IOException::class, XmlPullParserException::class)
    override fun readInstance(parser: XmlPullParser?, namespace: String?, name: String?, expected: PropertyInfo?): Any {
        val value = parser?.nextText()
        // With no parser the text falls back to "video", which still goes through valueOf and
        // throws unless it exactly names a constant.
        return MediaType.valueOf(value ?: "video")
    }

    override fun register(envelope: SoapSerializationEnvelope?) {
        envelope?.addMapping(envelope.xsd, "MediaType", MediaType::class.java, this)
    }

    @Throws(IOException::class)
    override fun writeInstance(writer: XmlSerializer?, instance: Any?) {
        this.apply {
            if (writer != null) {
                // Only reached with a writer; a null or wrong-typed instance then throws
                // ClassCastException.
                val theValue = instance as MediaType
                writer.text(theValue.name)
            }
        }
    }
}
