package com.pelriza.searchlight.decode.parser

/**
 * Stores information about current time of stream.
 * @property timeString String time value
 * @property cameraLabel String label of camera
 * @property latestFrameTime Long time of the latest frame
 */
class TimeEvent(
    var timeString: String,
    var cameraLabel: String,
    var latestFrameTime: Long
) {
    override fun toString(): String {
        // Leaves out latestFrameTime, so two events with different frame times can print the same.
        return "Time event: $timeString of $cameraLabel cam."
    }
}
