/*
 * Links a recorder and a local camera to a UTC millisecond timestamp kept as text.
 */
package com.pelriza.searchlight.native_modules

data class ChannelsInfo(
    val recorderId : String,
    val dateUTCMsecs : String,
    val localCameraId : String)
