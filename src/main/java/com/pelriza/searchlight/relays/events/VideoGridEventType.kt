/*
 * Names what a VideoGridEvent carries, so a receiver can branch on it: replies to requests,
 * incoming frames, faults and changes of connection state.
 */
package com.pelriza.searchlight.relays.events

/**
 * Replies and states of a recorder connection, as published on VideoGridEventBus.
 */
enum class VideoGridEventType {
    AUTHENTICATE,
    BROADCAST_GET_CHANNEL_DETAILS,
    CONNECTION_STATE_CHECK,
    CREATE_LIVE_REQUEST,
    FAULT_RESPONSE,
    GET_CHANNEL_DETAILS,
    GET_RECORD_COVERAGE_ERROR,
    ON_FRAME,
    PEER_STREAM,
    RECONNECTING,
    STREAM_CLOSED
}
