/*
 * Converts xsd Float, Double and BigDecimal values between SOAP element text and Kotlin values for
 * ksoap2: register ties the three type names to this marshal, readInstance turns element text into
 * a value, and writeInstance writes a value back as text.
 */
package com.pelriza.searchlight.marshals

import java.io.IOException
import java.math.BigDecimal
import org.ksoap2.serialization.Marshal
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/**
 * Marshal for the xsd Float, Double and BigDecimal types.
 */
class FloatMarshal : Marshal {

    @Throws(IOException::class, XmlPullParserException::class)
    override fun readInstance(parser: XmlPullParser?, namespace: String?, name: String?, expected: PropertyInfo?): Any {

        // The parser must be non-null, or !! throws; the name argument alone picks the branch, so
        // an unmapped name throws after the text is consumed.
        val theName = parser!!.nextText()

        // Float and Double values are passed on as their text; only BigDecimal is parsed
        return when (name) {
            "Float" -> theName
            "Double" -> theName
            "BigDecimal" -> BigDecimal(theName)
            else -> throw RuntimeException("float, double, or decimal expected")
        }
    }

    override fun register(envelope: SoapSerializationEnvelope?) {
        // A null envelope registers nothing; Float and Double map to primitive classes, BigDecimal
        // to its boxed class.
        envelope?.addMapping(envelope.xsd, "Float", Float::class.javaPrimitiveType, this)
        envelope?.addMapping(envelope.xsd, "Double", Double::class.javaPrimitiveType, this)
        envelope?.addMapping(envelope.xsd, "BigDecimal", BigDecimal::class.java, this)
    }

    @Throws(IOException::class)
    override fun writeInstance(writer: XmlSerializer?, instance: Any?) {
        // Kotlin's toString on a null instance yields the text "null"; a null writer writes
        // nothing.
        writer?.text(instance.toString())
    }
}
