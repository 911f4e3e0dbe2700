package com.pelriza.searchlight.model.video

/**
 * Indicates which type of media to include in the receiving stream.
 */
enum class MediaType {
    /**
     * Include only video data.
     */
    video,

    /**
     * Include only audio data.
     */
    audio,

    /**
     * Include only data frames.
     */
    data,

    /**
     * Include only text data. This value can be used to retrieve event data along with other stream data, or it can be used on its own to retrieve all event metadata for a recorder.
     */
    text
}
