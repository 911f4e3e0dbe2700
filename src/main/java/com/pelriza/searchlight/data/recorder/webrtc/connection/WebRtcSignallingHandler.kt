/*
 * Encodes and decodes the JSON-RPC 2.0 messages that carry WebRTC signalling to a recorder inside
 * a JSON "sms" envelope, whose content is Base64-encoded UTF-8 text. Outgoing traffic, either the
 * offer from onOfferReceived or a local ICE candidate from onIceCandidateReceived, is built as a
 * request and passed through sendJsonRpcSMS to onMessageToSend. Incoming envelopes go through
 * parseReceivedSMS. It applies a remote answer or ICE candidate to the given PeerConnection and,
 * for requests that carry an id, sends back a result or error reply. No state is held between
 * calls: the peer connection and SDP observer are passed in with each message.
 */
package com.pelriza.searchlight.data.recorder.webrtc.connection

import android.util.Base64
import com.pelriza.searchlight.data.api.ces.WebRtcConfiguration
import com.pelriza.searchlight.util.log.Log
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * onMessageToSend receives every fully wrapped envelope as a string, and onIceNoCandidates fires
 * when the peer connection rejects a received candidate.
 */
class WebRtcSignallingHandler(
    private val onMessageToSend: (String) -> Unit,
    private val onIceNoCandidates: () -> Unit
) {
    /**
     * Handles one received envelope. Malformed JSON, a missing contentType, from or content key,
     * or bad Base64 throws out of this method, because only the JSON-RPC handling below is inside
     * the try. A wrong type or content type is only logged.
     */
    fun parseReceivedSMS(sms: String, peerConnection: PeerConnection, peerConnectionSDPObserver: SdpObserver) {

        Log.d("WebRTC-ParseSMS", "\n$sms")

        val smsMessage = JSONObject(sms)
        if(smsMessage.has("type") && (smsMessage["type"] == "sms")) {
            if(smsMessage["contentType"] == "application/json") {
                val from = smsMessage["from"] as String?

                var id = ""
                // The sender is expected as "device.<id>". For example, "device.abc" gives id
                // "abc", "device.a.b" gives "a", and "user.x" leaves id empty. Only a missing or
                // empty from aborts.
                if(from != null && from.isNotEmpty()) {
                    val ids = from.split('.')
                    if(ids.size > 1) {
                        if("device" == ids[0]) {
                            id = ids[1]
                        }
                    }

                } else {
                    Log.e("WebRTC-ParseSMS", "Error: missing from field")
                    return
                }

                val content = smsMessage["content"] as String?
                if (content?.isNotEmpty() == true) {
                    // Reverses sendJsonRpcSMS: Base64 to bytes, bytes to UTF-8 text, then text to
                    // a JSON object.
                    val contentDecoded = String(Base64.decode(content, Base64.DEFAULT), Charsets.UTF_8)
                    val jsonRpc = JSONObject(contentDecoded)

                    // The version check only picks the log line; processing continues for any
                    // version.
                    if (jsonRpc["jsonrpc"] == "2.0") {
                        Log.d("WebRTC-ParseSMS", "Decoded content\n$contentDecoded")
                    } else {
                        Log.e("WebRTC-ParseSMS", "Error: not json-rpc 2.0")
                    }

                    var jsonRpcResponse: JSONObject?
                    var jsonRpcError: JSONObject?

                    try {
                        // A message without a method key, such as a plain response, is only logged
                        // and gets no reply.
                        if(jsonRpc.has("method")) {
                            val method = jsonRpc["method"] as String?
                            val jsonRpcID = if(jsonRpc.has("id")) jsonRpc["id"] as String? else null

                            // An empty method is accepted without action. An id matching our own
                            // CreateConnection request is the expected case, and any other id is
                            // logged as a warning. No error is set either way, so a reply follows
                            // if an id is present.
                            if(method.isNullOrEmpty()) {
                                if(jsonRpcID == CREATE_CONNECTION_RESPONSE) {
                                    Log.i("WebRTC-ParseSMS", "Method null or empty. Id = $jsonRpcID")
                                } else {
                                    Log.w("WebRTC-ParseSMS", "Error case - method null or empty. Id = $jsonRpcID")
                                }
                                jsonRpcResponse = null
                                jsonRpcError = null

                            } else if(method == WEB_RTC_SIGNAL_CONNECTION) {
                                if(jsonRpc.has("params")) {
                                    val jsonRpcParamsObject = jsonRpc.getJSONObject("params")
                                    if(jsonRpcParamsObject.has("signal")) {
                                        // The signal is a JSON document serialized into a string,
                                        // as onIceCandidateReceived nests it, so it is parsed a
                                        // second time.
                                        val signalString = jsonRpcParamsObject["signal"] as String
                                        val signal = JSONObject(signalString)

                                        if(signal.has("sdp")) {
                                            val sdpMessage = signal["sdp"] as String
                                            // The remote SDP is always taken as an answer because
                                            // this side sends the offer in onOfferReceived; the
                                            // passed SDP observer reports the outcome.
                                            peerConnection.setRemoteDescription(
                                                peerConnectionSDPObserver,
                                                SessionDescription(SessionDescription.Type.ANSWER, sdpMessage)
                                            ).also { isSet -> Log.d("WebRTC-ParseSMS", "[Classic_SET_REMOTE_DESCR] successful? $isSet") }

                                        } else if(signal.has("candidate")) {
                                            // candidate, sdpMid and sdpMLineIndex must all be
                                            // present. A missing one throws into the catch below,
                                            // and then no reply is sent.
                                            val ice = signal["candidate"] as String
                                            val label = signal["sdpMid"] as String
                                            val index = signal.getInt("sdpMLineIndex")
                                            val success = peerConnection.addIceCandidate(IceCandidate(label, index, ice))
                                            Log.d("WebRTC-ParseSMS", "[Classic_SET_ICE_CANDIDATE] successful?: $success")
                                            // A candidate the peer connection refuses is reported
                                            // through onIceNoCandidates.
                                            if(!success) {
                                                onIceNoCandidates.invoke()
                                            }
                                        }
                                    }
                                }
                                jsonRpcResponse = null
                                jsonRpcError = null
                            } else {
                                // -32601 is the JSON-RPC 2.0 code for an unknown method.
                                jsonRpcError = JSONObject().apply {
                                    put("code", -32601)
                                    put("message", "Method not found")
                                }
                                jsonRpcResponse = null
                                Log.w("WebRTC-ParseSMS", "Error: missing method")
                            }

                            // An id marks a request that needs a reply, either an error or a
                            // result, while a message without an id is a notification and nothing
                            // is sent. For example, {"method":"Foo","id":"7"} yields
                            // {"jsonrpc":"2.0","id":"7","error":{"code":-32601,...}} sent to
                            // device.<id>.
                            if(jsonRpcError != null) {
                                if (jsonRpcID != null) { // responses to notification should not be generated
                                    jsonRpcResponse = JSONObject().apply {
                                        put("jsonrpc", "2.0")
                                        put("id", jsonRpcID)
                                        put("error", jsonRpcError)
                                    }
                                    Log.e("WebRTC-ParseSMS", "Error: jsonRpcError $jsonRpcError")
                                }
                            } else if (jsonRpcID != null) { // responses to notifications should not be generated
                                jsonRpcResponse = JSONObject().apply {
                                    put("jsonrpc", "2.0")
                                    put("id", jsonRpcID)
                                    put("result", null)
                                }
                            }

                            if(jsonRpcResponse != null) {
                                sendJsonRpcSMS(id, jsonRpcResponse)
                            } else {
                                Log.w("WebRTC-ParseSMS", "Error: jsonRpcResponse is null!")
                            }
                        } else {
                            Log.w("WebRTC-ParseSMS", "Error: missing method $jsonRpc")
                        }

                    } catch (e: Exception) {
                        // Catches JSON access and cast failures inside request handling, so one
                        // bad message is logged and skipped without a reply.
                        Log.w("WebRTC-ParseSMS", "Error: Failed to parse JSON RPC Message!", e)
                    }
                } else {
                    Log.w("WebRTC-ParseSMS", "Error: missing content")
                }

            } else {
                Log.e("WebRTC-ParseSMS", "Error: Content not json")
            }
        } else {
            Log.w("WebRTC-ParseSMS", "Error: Not type sms")
        }
    }

    /**
     * Sends one local ICE candidate to the recorder as a WebRTC.SignalConnection request. guid
     * travels as cxnId to name the connection, and SIGNAL_CONNECTION_RESPONSE is the request id.
     */
    fun onIceCandidateReceived(recorderId: String, candidate: IceCandidate, guid: String) {
        Log.d("WebRTC-IceCandidate", "\n$candidate")

        val jsonRpcRequest = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("method", WEB_RTC_SIGNAL_CONNECTION)
            put("id", SIGNAL_CONNECTION_RESPONSE)
            put("params", JSONObject().apply {
                put("cxnId", guid)
                put("signal", JSONObject().apply {
                    put("candidate", candidate.sdp)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("sdpMid", candidate.sdpMid)
                }.toString())
            })
        }
        sendJsonRpcSMS(recorderId, jsonRpcRequest)
    }

    /**
     * Opens a connection by sending the local offer SDP, plus the ICE server list, to the
     * recorder's agent as a WebRTC.CreateConnection request tagged with guid.
     */
    fun onOfferReceived(recorderId: String, offer: String, webRtcConfiguration: WebRtcConfiguration, guid: String) {

        Log.d("WebRTC-Offer", "\n$offer")

        val jsonRpcRequest = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("method", "WebRTC.CreateConnection")
            put("id", CREATE_CONNECTION_RESPONSE)
            put("params", JSONObject().apply {
                put("cxnId", guid)
                put("target", "agent")
                put("iceConfig", JSONArray().apply {
                    val iceConfig = webRtcConfiguration.iceConfig
                    iceConfig.forEach {
                        put(JSONObject().apply {
                            put("url", it.url)
                            // Credentials are attached only when both user and pass are non-empty;
                            // otherwise the entry carries the url alone.
                            if (it.credentials.user.isNotEmpty() && it.credentials.pass.isNotEmpty()) {
                                put("credential", JSONObject().apply {
                                    put("user", it.credentials.user)
                                    put("pass", it.credentials.pass)
                                })
                            }
                        })
                    }
                }.also {
                    Log.d("WebRTC-Offer", "iceConfig: $it")
                })
                // Like the signal, the offer is nested as a serialized JSON string, not as an
                // object.
                put("offer", JSONObject().apply {
                    put("sdp", offer)
                    put("type", "offer")
                }.toString())
            })
        }
        Log.d("WebRTC-Offer", "onOfferReceived: $jsonRpcRequest")
        sendJsonRpcSMS(recorderId, jsonRpcRequest)
    }

    /**
     * Wraps a JSON-RPC message in the sms envelope addressed to device.<recorderId>, grants the
     * webrtc right, and hands the serialized envelope to onMessageToSend.
     */
    private fun sendJsonRpcSMS(recorderId: String, jsonRpcMessage: JSONObject) {
        val jsonRpcAsString = jsonRpcMessage.toString()
        Log.d("WebRTC-RPC", "Sending SMS:\n$jsonRpcAsString")

        var jsonMessage = JSONObject()

        val rights = JSONArray().apply {
            put("webrtc")
        }
        jsonMessage.put("type", "sms")
        jsonMessage.put("to", "device.$recorderId")
        jsonMessage.put("includeRights", rights)

        // Base64.DEFAULT may insert line breaks into the output; parseReceivedSMS decodes with the
        // same flag.
        val contentEncoded = Base64.encodeToString(jsonRpcAsString.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

        jsonMessage.put("content", contentEncoded)
        jsonMessage.put("contentType", "application/json")

        onMessageToSend.invoke(jsonMessage.toString())
    }
}
