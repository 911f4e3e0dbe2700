/*
 * Describes the CES server calls: the info page, a device security token, the WebRTC config and a
 * web socket, plus a host string.
 */
package com.pelriza.searchlight.data.api.ces

import com.pelriza.searchlight.data.api.ces.dto.WebRTCConfig
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import okhttp3.ResponseBody
import retrofit2.Response

interface CesApiService {

    /**
     * Returns the raw Retrofit response, so callers check its status and body themselves.
     */
    suspend fun callGetInfoPage(): Response<ResponseBody>

    suspend fun callGetSecurityToken(deviceId: String): String

    /**
     * Nullable, so callers must handle a missing configuration.
     */
    suspend fun callGetWebRTCConfiguration(): WebRTCConfig?

    fun createWebSocket(): FlowWebSocket

    val host: String
}
