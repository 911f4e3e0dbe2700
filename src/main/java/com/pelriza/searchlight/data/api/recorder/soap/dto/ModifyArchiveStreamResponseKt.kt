/*
 * Checks a modify-archive-stream reply, turning a SOAP fault into an HttpException with status 500
 * and otherwise returning nothing.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import com.pelriza.searchlight.data.recorder.webrtc.util.createHttpErrorResponse
import retrofit2.HttpException

fun ModifyArchiveStreamResponse.toDomain() {
    val body = body as CommonBodyResponse<Unit>
    body.fault?.let { throw HttpException(createHttpErrorResponse(500, "SOAP: $it")) }
    body.response ?: throw HttpException(createHttpErrorResponse(500, "SOAP: no response"))
}
