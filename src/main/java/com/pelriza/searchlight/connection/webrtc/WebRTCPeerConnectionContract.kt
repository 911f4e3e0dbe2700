/*
 * Implementers supply a possibly null Context and handle failures reported by recorder id.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context

interface WebRTCPeerConnectionContract {
    fun context(): Context?

    fun onFailed(recorderId: String)
}
