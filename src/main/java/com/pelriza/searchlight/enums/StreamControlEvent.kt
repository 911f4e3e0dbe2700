/*
 * Lists eleven stream control events, such as PAUSE, PLAY, PTZ_SHOW and DISCONNECT.
 */
package com.pelriza.searchlight.enums

enum class StreamControlEvent {
    PAUSE, PLAY, FF, REW,
    B2LIVE, ON_OPENED,
    ON_CLOSED, PTZ_SHOW,
    PTZ_HIDE, STREAM_ARCHIVE, DISCONNECT
}
