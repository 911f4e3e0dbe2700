package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.video.DVR

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource

/**
 * A response body with no content: it carries only an optional DVR and token, and its source reads
 * nothing.
 */
class CMPResponseBody(val dvr: DVR? = null, val token: String? = null) : ResponseBody() {

    override fun contentType(): MediaType? {
        return null
    }

    /**
     * bytes() drains source(), which yields an empty array, so this is always 0.
     */
    override fun contentLength(): Long {
        return bytes().size.toLong()
    }

    /**
     * Every call builds a new source; no state is kept between reads. okio 3 seals BufferedSource,
     * so the source is an empty okio Buffer.
     */
    override fun source(): BufferedSource {
        return Buffer()
    }

    /**
     * Codes in the 256 to 257 range fall outside the HTTP status range, so they cannot collide
     * with a real status.
     */
    companion object {
        const val CODE_RE_AUTH = 256
        const val CODE_SWITCH_TO_WEBRTC = 257
        const val EMPTY_CODE = 666
    }
}
