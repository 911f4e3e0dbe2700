/*
 * Gives one factory method that returns a FlowWebSocket for WebRTC use.
 */
package com.pelriza.searchlight.data.api.ces

import com.pelriza.searchlight.data.network.websocket.FlowWebSocket

interface WebRtcWebSocketFactory {
    fun createWebRtcWebSocket(): FlowWebSocket
}
