/*
 * Declares the recorder's network operations: a SOAP call returning the response text, WebSocket
 * creation by path, device token authentication and logout returning raw HTTP responses, and a
 * close call.
 */
package com.pelriza.searchlight.data.api.recorder

import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response

interface RecorderApiService {

    /**
     * Declares IOException for Java callers, since Kotlin itself has no checked exceptions.
     */
    @Throws(IOException::class)
    suspend fun callSoapAction(
        soapAction: String,
        soapEnvelope: String
    ): String
    fun createWebSocket(path: String): FlowWebSocket
    suspend fun callAuthenticateDevice(token: String): Response<ResponseBody>
    suspend fun callLogoutOnRecorder(): Response<ResponseBody>
    fun close()

    companion object{
        const val AUTHENTICATE_DEVICE_PATH = "/tokens/local"
        const val LOGOUT_PATH = "/Logout"
    }
}
