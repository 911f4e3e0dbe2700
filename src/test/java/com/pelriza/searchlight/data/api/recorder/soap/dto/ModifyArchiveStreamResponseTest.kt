package com.pelriza.searchlight.data.api.recorder.soap.dto

import android.app.Application
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.simpleframework.xml.core.Persister
import retrofit2.HttpException

/** A modify reply counts as done unless it is a SOAP fault. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModifyArchiveStreamResponseTest {

    /**
     * Wraps a body fragment in a SOAP 1.1 envelope, so each case differs only in what sits inside
     * Body.
     */
    private fun envelope(body: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$body</s:Body></s:Envelope>"

    @Test
    fun plainReplySucceedsAndFaultFails() {
        Persister().read(
            ModifyArchiveStreamResponse::class.java,
            envelope("<ModifyArchiveStreamResponse xmlns=\"http://pelriza.com/device_ws/\"/>")
        ).toDomain()

        val fault = Persister().read(
            ModifyArchiveStreamResponse::class.java,
            envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>bad stream</faultstring></s:Fault>")
        )
        assertThrows(HttpException::class.java) { fault.toDomain() }
    }
}
