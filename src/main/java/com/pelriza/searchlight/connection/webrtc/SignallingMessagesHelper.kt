/*
 * Wraps WebRTC signalling in base64-encoded JSON-RPC "sms" envelopes and unwraps it again.
 * parseReceivedSMS unpacks an incoming envelope and applies an SDP answer or ICE candidate to the
 * given PeerConnection. It stores the remote-description status through UserPreferencesHelper and
 * replies when the request carried an id. onOfferReceived and onIceCandidateReceived build
 * WebRTC.CreateConnection and WebRTC.SignalConnection requests. Every outgoing message goes
 * through sendJsonRpcSMS and then send, which put the envelope on the shared companion queue;
 * nothing in this class writes to the WebSocket.
 */
package com.pelriza.searchlight.connection.webrtc

import com.pelriza.searchlight.model.webrtc.WebRTCConfig
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.kobjects.base64.Base64
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * contract supplies the Context used for persisting per-recorder status, and receives
 * onIceCandidateResultFalse when a candidate is rejected or no socket is available.
 */
class SignallingMessagesHelper(var contract:SignallingContract) {

    companion object {
        //outgoing signalling events waiting to be emitted
        val signallingEmissionQueue = ConcurrentLinkedQueue<JSONObject>()
    }

    /**
     * JSONException escapes only from steps before the try block, such as a malformed sms, a
     * missing top-level key read with the get operator, or undecodable content; later failures are
     * logged and swallowed.
     */
    @Throws(JSONException::class)
    fun parseReceivedSMS(
        sms:String,
        webSocket: WebSocket?,
        peerConnection: PeerConnection?,
        peerConnectionSDPObserver: SdpObserver?,
        recorderId:String) {
        Timber.tag("WEB_RTC").v("[Classic_PARSE_RECEIVED_RESPONSE]\n$sms")
        val msg = JSONObject(sms)
        if (msg.has("type") && msg["type"] == "sms") {
            if (msg["contentType"] != "application/json") {
                Timber.tag("WEB_RTC").e("[Classic_ERROR] Content not json")
                return
            }
            val from = msg["from"] as String?
            if (from.isNullOrEmpty()) {
                Timber.tag("WEB_RTC").e("[Classic_ERROR] missing from field")
                return
            }
            val fromParts = from.split('.')
            var deviceId = ""
            // "device.abc123" gives deviceId "abc123"; "user.x" or "device" alone leaves it empty,
            // and replies then go to "device.".
            if (fromParts.size > 1 && "device" == fromParts[0]) {
                deviceId = fromParts[1]
            }
            val content = msg["content"] as String?
            if (content.isNullOrEmpty()) {
                Timber.tag("WEB_RTC").w("[Classic_ERROR] missing content")
                return
            }

            // Reverses the encoding in sendJsonRpcSMS: base64 text to bytes, then UTF-8 to the
            // JSON-RPC string.
            val decodedRPCMessageString = String(Base64.decode(content), Charsets.UTF_8)
            /*
			{"id":"CreateConnectionResponse","jsonrpc":"2.0",
			"error":{"code":-32601,"message":"Method not found"}
			}*/
            //Handle JSON-RPC message
            val rpc = JSONObject(decodedRPCMessageString)
            // A wrong version is only logged; the message is still processed below.
            if (rpc["jsonrpc"] != "2.0") {
                Timber.tag("WEB_RTC").e("[Classic_ERROR] not json-rpc 2.0")

            } else {
                Timber.tag("WEB_RTC").d("[Classic_PARSE_RECEIVED_RESPONSE] decoded content\n$decodedRPCMessageString")
            }

            // Any exception from here on, including a failed cast or a missing sdpMid, is logged
            // and not rethrown.
            try {
                if (rpc.has("method")) {
                    val method = rpc["method"] as String?

                    val id = if (rpc.has("id")) rpc["id"] as String? else null

                    var jsonRpcError: JSONObject? = null
                    var jsonRpcResponse: JSONObject? = null

                    if (method.isNullOrEmpty()) {


                        // No error is set on this path, so an empty method with an id still gets a
                        // success-style reply below.
                        if (id == "CreateConnectionResponse") {
                            Timber.tag("WEB_RTC").i("Method null or empty. Id = $id")
                        } else {
                            Timber.tag("WEB_RTC").w("Error case - method null or empty. Id = $id")
                        }
                    } else {
                        //method can only be WebRTC.SignalConnection!
                        if (method != "WebRTC.SignalConnection") {
                            // -32601 is the JSON-RPC 2.0 code for an unknown method; this error is
                            // sent only if the request had an id.
                            jsonRpcError = JSONObject()
                            jsonRpcError.put("code", -32601)
                            jsonRpcError.put("message", "Method not found")

                            Timber.tag("WEB_RTC").w("[Classic_ERROR] missing method")

                        } else {
                            //valid SMS
                            if(rpc.has("params")) {
                                val params = rpc.getJSONObject("params")
                                if(params.has("signal")) {
                                    val signal = params["signal"] as String
                                    val signalJson = JSONObject(signal)
                                    //contains sdp?
                                    if(signalJson.has("sdp")) {
                                        val sdp = signalJson["sdp"] as String
                                        // The type is always ANSWER, whatever the signal says,
                                        // matching the offer sent by onOfferReceived.
                                        val remoteDescription = SessionDescription(SessionDescription.Type.ANSWER, sdp)
                                        // The outcome arrives asynchronously through
                                        // peerConnectionSDPObserver; with no peerConnection the
                                        // call is skipped.
                                        val setRemoteDescriptionSuccessful = peerConnection?.setRemoteDescription(peerConnectionSDPObserver, remoteDescription)
                                        Timber.tag("WEB_RTC").d("[Classic_SET_REMOTE_DESCR] successful? " + setRemoteDescriptionSuccessful)

                                        // Status is stored as true right after the call, before
                                        // the observer reports whether it worked.
                                        UserPreferencesHelper.persistRemoteDescriptionSetupStatus(
                                                true,
                                                recorderId,
                                                contract.context())
                                    } else if(signalJson.has("candidate")){
                                        val candidate = signalJson["candidate"] as String
                                        val sdpMid = signalJson["sdpMid"] as String
                                        val sdpMLineIndex = signalJson.getInt("sdpMLineIndex")
                                        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
                                        // The result is null when peerConnection is null, so the
                                        // callback below fires only on an explicit false.
                                        val addSuccess  = peerConnection?.addIceCandidate(iceCandidate)
                                        Timber.tag("WEB_RTC").d("[Classic_SET_ICE_CANDIDATE] successful?: $addSuccess")
                                        if(addSuccess != null && !addSuccess) {
                                            contract.onIceCandidateResultFalse(recorderId)
                                        }
                                    }
                                }
                            } else{//no "params" SMS
                                //persist state per recorder
                                UserPreferencesHelper.persistRemoteDescriptionSetupStatus(
                                        false,
                                        recorderId,
                                        contract.context())
                            }
                        }
                    }
                    //respond with error-msg or "SUCCESS" = null
                    if (jsonRpcError != null) {
                        // Without an id there is nowhere to send the error, so it falls through to
                        // the warning at the end.
                        if (id != null) {
                            jsonRpcResponse = JSONObject()
                            jsonRpcResponse.put("jsonrpc", "2.0")
                            jsonRpcResponse.put("id", id)
                            jsonRpcResponse.put("error", jsonRpcError)

                            Timber.tag("WEB_RTC").e("[Classic_ERROR] jsonRpcError $jsonRpcError")

                        }
                    } else if (id != null) {
                        jsonRpcResponse = JSONObject()
                        jsonRpcResponse.put("jsonrpc", "2.0")
                        jsonRpcResponse.put("id", id)
                        // org.json removes a key when given null, so the success reply carries
                        // only jsonrpc and id.
                        jsonRpcResponse.put("result", null)
                    }

                    if (jsonRpcResponse != null) {
                        // Replies go to the sender's deviceId, not to recorderId.
                        sendJsonRpcSMS(deviceId, jsonRpcResponse, webSocket)
                    } else {
                        Timber.tag("WEB_RTC").w("[Classic_ERROR] jsonRpcResponse is null!")
                    }
                } else {
                    Timber.tag("WEB_RTC").w("[Classic_ERROR] missing method $rpc")
                }
            } catch (e: Exception) {
                Timber.tag("WEB_RTC").w(e, "[Classic_ERROR] Failed to parse JSON RPC Message!")
            }

        } else {
            Timber.tag("WEB_RTC").w("[Classic_ERROR] Not type sms")
        }
    }

    /**
     * A null candidate makes each put remove its key, so the signal becomes "{}" and is still
     * sent.
     */
    fun onIceCandidateReceived(recorderId:String, candidate: IceCandidate?, webSocket: WebSocket?, guid:String) {
        Timber.tag("WEB_RTC").v("[Classic_ICE_CANDIDATE_RECEIVED]\n${candidate?.toString()}")
        val message = JSONObject()
        message.put("jsonrpc", "2.0")
        message.put("method", "WebRTC.SignalConnection")
        message.put("id", "SignalConnectionResponse")

        val params = JSONObject()
        params.put("cxnId", guid)
        val signal = JSONObject()
        signal.put("candidate", candidate?.sdp)
        signal.put("sdpMLineIndex", candidate?.sdpMLineIndex)
        signal.put("sdpMid", candidate?.sdpMid)
        // The signal is nested as a JSON string, the same form parseReceivedSMS reads back with
        // JSONObject(signal).
        params.put("signal", signal.toString())
        message.put("params", params)

        sendJsonRpcSMS(recorderId, message, webSocket)
    }

    /**
     * A null webSocket makes this a silent no-op, whereas onIceCandidateReceived reaches send and
     * triggers onIceCandidateResultFalse.
     */
    fun onOfferReceived(recorderID:String, offer:String, webRTCConfiguration: WebRTCConfig?, webSocket:WebSocket?, guid:String) {
        Timber.tag("WEB_RTC").v("[Classic_OFFER_RECEIVED]\n$offer")
        //send CreateConnection request
        if(webSocket != null) {
            val message = JSONObject()
            message.put("jsonrpc", "2.0")
            message.put("method", "WebRTC.CreateConnection")
            message.put("id", "CreateConnectionResponse")
            val params = JSONObject()
            params.put("cxnId", guid)
            params.put("target", "agent")

            val iceArray = JSONArray()

            //ice-server-urls with optional credentials
            webRTCConfiguration?.iceConfig?.let {
                it.forEach{ url ->
                    val iceUrl = JSONObject()
                    iceUrl.put("url", url.url)

                    // A credential is attached only when user and pass are both non-empty; a user
                    // with an empty pass sends just the url.
                    if(url.credential?.user?.isNotEmpty() == true && url.credential?.pass?.isNotEmpty() == true) {
                        val credential = JSONObject()
                        credential.put("user", url.credential?.user)
                        credential.put("pass", url.credential?.pass)
                        iceUrl.put("credential", credential)
                    }
                    iceArray.put(iceUrl)
                }
            }

            Timber.tag("WEB_RTC").d("iceConfig: $iceArray")
            params.put("iceConfig", iceArray)

            val offerMessage = JSONObject()
            offerMessage.put("sdp", offer)
            offerMessage.put("type", "offer")
            // Like the signal, the offer is sent as a serialized string, not as a nested object.
            params.put("offer", offerMessage.toString())
            message.put("params", params)

            Timber.tag("WEB_RTC").d("onOfferReceived: $message")

            sendJsonRpcSMS(recorderID, message, webSocket)
        }
    }

    @Throws(JSONException::class)
    private fun sendJsonRpcSMS(recorderId:String, jsonRpcMessage: JSONObject, webSocket: WebSocket?) {
        val jsonRpcMessageString = jsonRpcMessage.toString()
        Timber.tag("WEB_RTC").d("[Classic_SENDING_RPC]\n$jsonRpcMessageString")
        val rightsArray = JSONArray()
        rightsArray.put("webrtc")
        val mgwRestAsJson = JSONObject()

        mgwRestAsJson.put("type", "sms")
        mgwRestAsJson.put("to", "device.$recorderId")
        mgwRestAsJson.put("includeRights", rightsArray)
        mgwRestAsJson.put("content", Base64.encode(jsonRpcMessageString.toByteArray(Charsets.UTF_8)))
        mgwRestAsJson.put("contentType", "application/json")

        val request = mgwRestAsJson.toString()
        // The string form is passed only for logging; the queue receives mgwRestAsJson itself.
        send(webSocket, request, mgwRestAsJson, recorderId)
    }

    private fun send(webSocket:WebSocket?, request: String, event: JSONObject, recorderId: String) {
        if (webSocket != null) {
            Timber.tag("WEB_RTC").d("[Classic_REQUEST]\n$request")
            signallingEmissionQueue.add(event)
        } else {
            Timber.tag("WEB_RTC").e("WebSocket was null!")
            // This fires for every send with no socket, including JSON-RPC replies, not only for
            // ICE candidates.
            contract.onIceCandidateResultFalse(recorderId)
        }
    }
}
