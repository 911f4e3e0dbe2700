/*
 * Shared tag string for WebRTC log messages.
 */
package com.pelriza.searchlight.data.recorder.webrtc

internal const val WEB_RTC_TAG = "WebRTC"
