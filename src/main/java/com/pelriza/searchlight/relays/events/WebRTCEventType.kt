/*
 * Names what a WebRTCEvent asks of the recorder: authentication, stream and coverage requests, PTZ
 * control, logout, and the steps that open or close the data channel.
 */
package com.pelriza.searchlight.relays.events

/**
 * Requests sent to a recorder over the WebRTC data channel, as published on WebRTCEventBus.
 */
enum class WebRTCEventType {
    AUTHENTICATE_DEVICE,
    CREATE_ARCHIVE_REQUEST,
    CREATE_LIVE_REQUEST,
    CREATE_RECORD_COVERAGE_REQUEST,
    DATA_CHANNEL_CLOSING,
    DATA_CHANNEL_CONNECTING,
    GET_CHANNEL_DETAILS,
    INFO,
    LOGOUT,
    MODIFY_STREAM_REQUEST,
    PEER_STREAM,
    PTZ_MOVE,
    PTZ_RELEASE_CONTROL,
    PTZ_TAKE_CONTROL
}
