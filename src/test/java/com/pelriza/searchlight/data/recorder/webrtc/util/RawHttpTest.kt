/*
 * Checks the plain-text HTTP helpers. parseRawHttpRequest turns request text plus a base URL into
 * an OkHttp Request. parseRawHttpResponse turns response text into a Retrofit Response tied to a
 * given Request. Both LF and CRLF line endings are accepted, and the blank line separates headers
 * from body. A non-2xx status becomes an error response whose body is read from errorBody.
 */
package com.pelriza.searchlight.data.recorder.webrtc.util

import android.app.Application
import okhttp3.Request
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RawHttpTest {

    /**
     * The Request the parsed responses are attached to; its URL plays no part in the assertions.
     */
    private val request = Request.Builder().url("https://recorder.test:8443/device_ws").build()

    @Test
    fun requestKeepsMethodPathHeadersAndBody() {
        val post = parseRawHttpRequest(
            "https://recorder.test:8443/",
            "POST /device_ws HTTP/1.1\nContent-Type: text/xml; charset=utf-8\nSOAPAction: urn:a\n" +
                "Host: recorder.test:8443\n\n<x>1</x>"
        )
        assertEquals("POST", post.method)
        // The path from the request line is resolved against the base URL, which ends in a slash.
        assertEquals("https://recorder.test:8443/device_ws", post.url.toString())
        assertEquals("urn:a", post.header("SOAPAction"))
        // The body is read back through an okio Buffer, because a RequestBody can only be written
        // out, not read directly.
        assertEquals("<x>1</x>", Buffer().also { post.body!!.writeTo(it) }.readUtf8())

        val get = parseRawHttpRequest("https://recorder.test:8443/", "GET /live/1 HTTP/1.1\r\nConnection: Keep-Alive\r\n\r\n")
        assertEquals("https://recorder.test:8443/live/1", get.url.toString())
        assertEquals("Keep-Alive", get.header("Connection"))
        // Nothing after the blank line means no body at all, not an empty one.
        assertNull(get.body)
    }

    @Test
    fun successfulResponseWithCrlfKeepsCookieAndBody() {
        val response = parseRawHttpResponse(
            request,
            "HTTP/1.1 200 OK\r\nSet-Cookie: sessionId=abc; path=/\r\nContent-Type: text/xml\r\n\r\n<ok/>"
        )
        assertTrue(response.isSuccessful)
        assertEquals("sessionId=abc; path=/", response.headers()["Set-Cookie"])
        assertEquals("<ok/>", response.body()!!.string())
    }

    @Test
    fun failedStatusWithLfIsAnErrorResponse() {
        // The reason phrase after the status code becomes message(), and the text after the blank
        // line becomes errorBody.
        val response = parseRawHttpResponse(request, "HTTP/1.1 500 Internal Server Error\nContent-Length: 4\n\nbad!")
        assertFalse(response.isSuccessful)
        assertEquals(500, response.code())
        assertEquals("Internal Server Error", response.message())
        assertEquals("bad!", response.errorBody()!!.string())
    }
}
