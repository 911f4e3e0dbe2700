/*
 * Holds the mutable state of one camera's video session: its channel, session and dome
 * identifiers, archive playback dates, display flags and the DVR that serves it. The DVR supplies
 * the WebSocket host and port, and webRTC and recorderId read through to it, giving false or null
 * when no DVR is set.
 */
package com.pelriza.searchlight.model.video

import com.pelriza.searchlight.model.resource.cells.CellMetaData
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.utils.DateTools
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.Locale

class CameraDevice(
    var channelId: String = "",
    var videoSessionId: String = "",
    var ptzDomeIdentifier: String = "",
    var timeRelay: PublishSubject<String>? = null,
    var archiveDate: Date? = null,
    var startingArchiveDate: Date? = null,
    var isOncam: Boolean = false,
    var isPTZ: Boolean = false,
    var cameraLabel: String = "",
    var dvr: DVR? = null,
    var webRTCChannelId: Int = 1,
    var defaultFrameRequestType: FrameRequestType = FrameRequestType.all,
    var userChosenDate: Boolean = false,
    var cameraState: String = "ONLINE",
    var wasDragged: Boolean = false,
    var archiveTransactionVideo: Boolean = false,
    var skipObservingEvents: Boolean = false,
    var cellMetaData: CellMetaData? = null,
    var framesAvailable: Boolean = false,
    var streamReached: Boolean = false,
    var privacyPatched: Boolean = false,
    var patches: ArrayList<RawPatch> = arrayListOf()
) {

    var streamAddress: String = ""

    /**
     * A camera counts as ready once any non-empty channel id has been assigned.
     */
    fun isReady(): Boolean = channelId.isNotEmpty()

    fun getWebSocketAddress(streamAddress: String, dvr: DVR): String {
        this.streamAddress = streamAddress
        return "wss://" + dvr.address + ":" + dvr.port + streamAddress
    }

    fun isOnline(): Boolean {
        // Only the state OFFLINE, in any letter case, counts as offline; every other value is
        // treated as online.
        return cameraState.uppercase(Locale.ROOT) != "OFFLINE"
    }

    override fun toString(): String {
        // When no archive date is set, the current time is formatted in its place.
        return "label: " + cameraLabel +
                ", archive date: " + DateTools.SINGLE_VIDEO_FORMATTER.format(
            archiveDate ?: Date()
        ) +
                ", userChosenDate: " + userChosenDate +
                ", archiveTransactionVideo: " + archiveTransactionVideo +
                ", state: " + cameraState +
                ", channelId: " + channelId +
                ", vsid: " + videoSessionId +
                ", stream: " + streamAddress +
                ", dvr: " + dvr +
                ", isOnCam: " + isOncam +
                ", isPTZ: " + isPTZ +
                ", domeId: " + ptzDomeIdentifier +
                ", webRTCChannelId: " + webRTCChannelId +
                ", wasDragged? " + wasDragged
    }

    fun hasCellMetaData(): Boolean = cellMetaData != null

    /**
     * Returns null when no DVR is set; toLong throws if the DVR id is not numeric.
     */
    fun recorderId(): Long? = dvr?.id?.toLong()

    fun webRTC(): Boolean {
        return dvr?.isWebRTC == true
    }

    fun incrementChannelId() {
        webRTCChannelId++
    }
}
