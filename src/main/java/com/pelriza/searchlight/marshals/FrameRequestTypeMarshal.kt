/*
 * Maps the FrameRequestType enum to and from element text under the envelope's xsd namespace,
 * using each constant's name as its text so a written value reads back through valueOf.
 */
package com.pelriza.searchlight.marshals

import com.pelriza.searchlight.model.video.FrameRequestType
import java.io.IOException
import org.ksoap2.serialization.Marshal
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

class FrameRequestTypeMarshal : Marshal {

    @Throws(IOException::class, XmlPullParserException::class)
    override fun readInstance(parser: XmlPullParser?, namespace: String?, name: String?, expected: PropertyInfo?): Any {
        val value = parser?.nextText()
        // Text must equal a constant name exactly, case included; with no parser the empty string
        // is passed, and valueOf throws IllegalArgumentException.
        return FrameRequestType.valueOf(value ?: "")
    }

    override fun register(envelope: SoapSerializationEnvelope?) {
        envelope?.addMapping(envelope.xsd, "FrameRequestType", FrameRequestType::class.java, this)
    }

    @Throws(IOException::class)
    override fun writeInstance(writer: XmlSerializer?, instance: Any?) {
        this.apply {
            if (writer != null) {
                // A null or non-FrameRequestType instance throws ClassCastException here; a null
                // writer skips the cast entirely.
                val theValue = instance as FrameRequestType
                writer.text(theValue.name)
            }
        }
    }
}
