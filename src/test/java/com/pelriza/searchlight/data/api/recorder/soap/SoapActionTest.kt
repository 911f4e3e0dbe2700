/*
 * Checks SoapAction's request text and the archive time format: a GetChannelDetails action must
 * build a full SOAP envelope around its body in the device_ws namespace, and formatTimeArchive
 * must give UTC whatever the default zone.
 */
package com.pelriza.searchlight.data.api.recorder.soap

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoapActionTest {

    @Test
    fun envelopeWrapsTheBodyAndActionNameIsNamespaced() {
        val action = SoapAction.GetChannelDetails("7")
        val envelope = action.envelope
        assertTrue(envelope.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "))
        assertTrue(envelope.contains("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""))
        assertTrue(envelope.endsWith(
            "<soap:Body><GetChannelDetails xmlns=\"http://pelriza.com/device_ws/\"><id>7</id></GetChannelDetails>" +
                "</soap:Body></soap:Envelope>"
        ))
        // The SOAP action name is the namespace with the operation name appended.
        assertEquals("http://pelriza.com/device_ws/GetChannelDetails", action.fullActionName)
    }

    @Test
    fun archiveTimeIsUtcWhateverTheDeviceZone() {
        val zone = TimeZone.getDefault()
        try {
            // New York is behind UTC, so a formatter using the default zone would give a different
            // hour.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            assertEquals("2024-01-31T23:59:58.123Z", Date(1706745598123).formatTimeArchive())
        } finally {
            // The default zone is restored in finally, so other tests in the same JVM keep theirs.
            TimeZone.setDefault(zone)
        }
    }
}
