/*
 * Base playback message holding recorder, camera, timestamp and full-screen flag; isEmpty checks
 * only recorderId and timestamp for "0".
 */
package com.pelriza.searchlight.native_modules

abstract class NativeMessage(
    var recorderId: String,
    var localCameraId: String,
    var timestamp: String,
    var fullScreen: Boolean
) {
    override fun toString(): String {
        return "$recorderId:$timestamp"
    }

    fun isEmpty(): Boolean {
        return recorderId == "0" && timestamp == "0"
    }
}
