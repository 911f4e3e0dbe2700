/*
 * Wraps an array of stream requests, which stays empty until assigned.
 */
package com.pelriza.searchlight.model.video

class RequestStreams {
    var arrayOfRequestStreams: Array<RequestStream> = emptyArray()
}
