/*
 * Shared JSON-RPC method name and request ids used when building and matching signalling messages.
 */
@file:JvmName("WebRtcSignallingHandlerKt")

package com.pelriza.searchlight.data.recorder.webrtc.connection

internal const val WEB_RTC_SIGNAL_CONNECTION = "WebRTC.SignalConnection"

internal const val CREATE_CONNECTION_RESPONSE = "CreateConnectionResponse"

internal const val SIGNAL_CONNECTION_RESPONSE = "SignalConnectionResponse"
