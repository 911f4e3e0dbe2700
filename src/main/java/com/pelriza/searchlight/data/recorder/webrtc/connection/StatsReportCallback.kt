/*
 * Receives WebRTC stats reports and writes each one to the debug log under the owning connection's
 * log tag; a null report is logged as "null".
 */
package com.pelriza.searchlight.data.recorder.webrtc.connection

import com.pelriza.searchlight.util.log.Log
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsReportCallback(private val connection: WebRtcPeerConnection) : RTCStatsCollectorCallback {

    override fun onStatsDelivered(report: RTCStatsReport?) {
        Log.d(connection.logTag, "Reports: ${report?.toString()}")
    }
}
