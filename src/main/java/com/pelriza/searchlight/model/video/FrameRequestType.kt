package com.pelriza.searchlight.model.video

/**
 * Indicates what content to include in the response stream(s).
 */
enum class FrameRequestType {
    /**
     * Include only I Frames.
     */
    i_frame,

    /**
     * Include I Frames and P Frames.
     */
    i_p_frame,

    /**
     * Include I Frames, P Frames and B Frames.
     */
    all
}
