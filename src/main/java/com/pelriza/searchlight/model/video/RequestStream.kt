/*
 * Names one media source to request and the media type it carries, which defaults to video.
 */
package com.pelriza.searchlight.model.video

class RequestStream(
    var mediaId: String = "",
    var sourceId: String = "",
    var type: MediaType = MediaType.video
)
