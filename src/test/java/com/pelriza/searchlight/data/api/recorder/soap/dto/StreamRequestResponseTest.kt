package com.pelriza.searchlight.data.api.recorder.soap.dto

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.simpleframework.xml.core.Persister
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamRequestResponseTest {

    private fun envelope(body: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$body</s:Body></s:Envelope>"

    /**
     * Builds the reply for an action name: for example, "CreateLiveRequest" with "/live/1" gives a
     * CreateLiveRequestResponse holding a CreateLiveRequestResult of "/live/1".
     */
    private fun result(action: String, path: String) =
        envelope("<${action}Response xmlns=\"http://pelriza.com/device_ws/\"><${action}Result>$path</${action}Result></${action}Response>")

    @Test
    fun resultIsTheStreamPath() {
        val live = Persister().read(CreateLiveRequestResponse::class.java, result("CreateLiveRequest", "/live/1"))
        assertEquals("/live/1", live.toDomain())
        val archive = Persister().read(CreateArchiveRequestResponse::class.java, result("CreateArchiveRequest", "/archive/2"))
        assertEquals("/archive/2", archive.toDomain())
    }

    @Test
    fun faultOrMissingResultIsAServerError() {
        val fault = envelope("<s:Fault><faultcode>s:Server</faultcode><faultstring>No such channel</faultstring></s:Fault>")
        val error = assertThrows(HttpException::class.java) {
            Persister().read(CreateLiveRequestResponse::class.java, fault).toDomain()
        }
        assertEquals(500, error.code())
        assertTrue(error.response()!!.errorBody()!!.string().contains("No such channel"))

        // A self-closing response element has no Result child, and it must fail the same way a
        // fault does.
        val empty = envelope("<CreateArchiveRequestResponse xmlns=\"http://pelriza.com/device_ws/\"/>")
        val missing = assertThrows(HttpException::class.java) {
            Persister().read(CreateArchiveRequestResponse::class.java, empty).toDomain()
        }
        assertEquals(500, missing.code())
    }
}
