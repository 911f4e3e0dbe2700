/*
 * Converts between raw HTTP/1.1 text and OkHttp and Retrofit objects, and builds locally made
 * error responses. Both parsers use splitRawHttp, which cuts the text at the first blank line. The
 * request parser resolves the path against a base URL. The response parser keeps status, headers
 * and body, so success or error follows the status code.
 */
package com.pelriza.searchlight.data.recorder.webrtc.util

import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * A failed response made on this side, e.g. when a call cannot be sent; the message is its body.
 */
fun createHttpErrorResponse(code: Int, message: String = ""): Response<ResponseBody> =
    Response.error(code, message.toResponseBody())

/**
 * Rebuilds the request written as raw HTTP/1.1 text (see WebRtcHttpRequestFactory): method, the
 * path resolved against [baseUrl], headers and body.
 */
fun parseRawHttpRequest(baseUrl: String, rawRequest: String): Request {
    val (startLine, headers, body) = splitRawHttp(rawRequest)
    // Only the first two space-separated parts are used, and a start line with fewer than two
    // throws. For "POST /api/x HTTP/1.1", method is POST and path is /api/x.
    val (method, path) = startLine.split(" ")
    // GET and HEAD get no body, since OkHttp rejects a body for them.
    val requestBody = if (method == "GET" || method == "HEAD") null
        else body.toRequestBody(headers["Content-Type"]?.toMediaTypeOrNull())
    return Request.Builder()
        .url(baseUrl.toHttpUrl().resolve(path)!!)
        .headers(headers)
        .method(method, requestBody)
        .build()
}

/**
 * Reads a raw HTTP/1.1 reply (status line, headers, blank line, body) into a retrofit response for
 * [requestUrl]: successful for a 2xx status, an error otherwise. Its headers stay readable, e.g.
 * headers()["Set-Cookie"].
 */
fun parseRawHttpResponse(requestUrl: Request, rawHttpResponse: String): Response<ResponseBody> {
    val (statusLine, headers, body) = splitRawHttp(rawHttpResponse)
    // limit 3 keeps a multi-word reason whole: "HTTP/1.1 404 Not Found" gives code 404 and message
    // "Not Found", and a missing reason becomes empty.
    val status = statusLine.split(" ", limit = 3)
    val rawResponse = okhttp3.Response.Builder()
        .request(requestUrl)
        .protocol(Protocol.HTTP_1_1)
        .code(status[1].toInt())
        .message(status.getOrElse(2) { "" })
        .headers(headers)
        .build()
    val responseBody = body.toResponseBody(headers["Content-Type"]?.toMediaTypeOrNull())
    return if (rawResponse.isSuccessful) Response.success(responseBody, rawResponse)
        else Response.error(responseBody, rawResponse)
}

/**
 * Splits raw HTTP text at the first blank line into its first line, headers and body; lines may
 * end with LF or CRLF.
 */
private fun splitRawHttp(raw: String): Triple<String, Headers, String> {
    val blankLine = Regex("\r?\n\r?\n").find(raw)
    val head = if (blankLine == null) raw else raw.substring(0, blankLine.range.first)
    // range.last + 1 skips the whole separator, which is two to four characters long.
    val body = if (blankLine == null) "" else raw.substring(blankLine.range.last + 1)
    val lines = head.lines()
    val headers = Headers.Builder().apply { lines.drop(1).filter { it.isNotBlank() }.forEach { add(it) } }.build()
    return Triple(lines.first(), headers, body)
}
