/*
 * Turns a parsed create-archive-request reply into the stream path, checking for a fault first.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import retrofit2.HttpException

/**
 * The stream path; a SOAP fault or a missing result is raised as an HTTP 500 so callers handle
 * both like any other failed HTTP call.
 */
fun CreateArchiveRequestResponse.toDomain(): String {
    // A fault wins even when a result is also present.
    body.fault?.let { throw HttpException(createHttpErrorResponse(500, "SOAP: $it")) }
    return body.response?.result
        ?: throw HttpException(createHttpErrorResponse(500, "SOAP: no response"))
}
