/*
 * Handles the events of one OkHttp WebSocket tied to a single server and session, logging
 * lifecycle changes and passing incoming text to the contract. When the socket opens, it copies
 * reachability and WebRTC flags from the stored DVR map onto the global DVR list and saves that
 * list. It then walks every recorder and either asks the contract to start WebRTC negotiation,
 * marks the recorder reachable and reports it unavailable, or skips it. Text messages are parsed
 * as JSON and forwarded together with the sender id.
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context

import com.google.gson.JsonObject
import com.pelriza.searchlight.dialog.LoaderDialog
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools

import okhttp3.Response
import okhttp3.WebSocket

import okio.ByteString

import org.json.JSONException
import org.kobjects.base64.Base64

import timber.log.Timber

class WebSocketListener(val server: Server, val sessionId: String, val contract: WebSocketContract, val context: Context?) : okhttp3.WebSocketListener() {

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)

        Timber.tag("WEB_RTC").w("Closed custom webSocket of ${server.ipAddress}, code: $code, reason: $reason")

    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)

        Timber.tag("WEB_RTC").i("Opened custom webSocket for ${server.ipAddress}, sessionId: $sessionId")

        // Each stored DVR copies its isReachable and isWebRTC flags onto every global DVR with the
        // same id; global DVRs with no matching id keep their own flags.
        val dvrsList = UserPreferencesHelper.retrieveDVRMap(context)

        val DVRs = UserPreferencesHelper.retrieveGlobalDVRs(context)
        for (dvr in dvrsList) {
            for (globalDvr in DVRs) {
                if (globalDvr.id == dvr.id) {
                    globalDvr.isReachable = dvr.isReachable
                    globalDvr.isWebRTC = dvr.isWebRTC
                }
            }
        }

        // Saving here stores the merged flags before the per-recorder branch below runs.
        UserPreferencesHelper.persistGlobalDVRs(DVRs, context)
        for (dvrInfo in DVRs) {
            // A WebRTC recorder that is not yet reachable gets an offer built with the ICE server
            // list; a thrown exception is only logged, so the loop goes on to the remaining
            // recorders.
            if (dvrInfo.isWebRTC && !dvrInfo.isReachable) {
                Timber.tag("WEB_RTC").d("onWebSocketOpened - creating offer for recorder:\n$dvrInfo")
                try {
                    contract.onWebSocketOpened(dvrInfo.id, contract.prepareListOfIceServers(), false)
                } catch (e: Exception) {
                    Timber.tag("WEB_RTC").w(e, "onWebSocketOpened call failed. " + e.message)
                }
            } else if (!dvrInfo.isWebRTC && !dvrInfo.isReachable) {
                Timber.tag("WEB_RTC").w("onWebSocketOpened call skipped. Not webrtc nor direct DVR:\n$dvrInfo")
                LoaderDialog.dismissDialog()
                for (dvr in dvrsList) {
                    if (dvrInfo.id == dvr.id) {
                        dvrInfo.isReachable = true
                        dvrInfo.isWebRTC = false
                    }
                }
                UserPreferencesHelper.persistGlobalDVRs(DVRs, context)
                contract.onRecorderNotAvailable()
            } else {
                Timber.tag("WEB_RTC").w("onWebSocketOpened call skipped. Direct DVR:\n$dvrInfo")
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        // Binary frames are logged by size and otherwise ignored.
        Timber.tag("WEB_RTC").w("Message size ${bytes.size} over custom webSocket for ${server.ipAddress}, sessionId: $sessionId")

    }

    override fun onFailure(webSocket: WebSocket, e: Throwable, response: Response?) {
        super.onFailure(webSocket, e, response)

        Timber.tag("WEB_RTC").w(e, "WebSocket failure: ${response?.toString()} for: ${server.ipAddress}, sessionId: $sessionId")
    }

    @Throws(JSONException::class)
    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)

        Timber.tag("WEB_RTC").d("WebSocket plain text message from: ${server.ipAddress}, sessionId: $sessionId")

        val jsonObject = TextTools.gson.fromJson(text, JsonObject::class.java)
        // "from" must be present and hold a string, or this line throws out of the callback.
        val from = jsonObject.get("from").asString
        // Removes every occurrence of "device.", so "device.12" becomes "12".
        val cameraFrom = from.replace("device.", "")
        // The Base64 content is decoded only for this log line.
        Timber.tag("WEB_RTC").d("Decoded content of recorderId: " + cameraFrom + " - " + String(Base64.decode(jsonObject.get("content").asString)))
        // The raw message text is forwarded, not the decoded content.
        contract.receiveJsonRPCSMS(text, cameraFrom)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)

        Timber.tag("WEB_RTC").w("Closing custom webSocket of ${server.ipAddress}, code: $code, reason: $reason")
    }
}
