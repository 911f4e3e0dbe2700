/*
 * Builds complete HTTP/1.1 request texts for the WebRTC connection code to send to a recorder:
 * SOAP calls posted to /device_ws, plus a few plain GET and POST requests. Each SOAP builder first
 * joins its XML body into one line and counts its UTF-8 bytes for Content-Length. It then puts
 * headers and body into a raw string, which trimIndent strips of the shared indentation, leaving
 * "\n" line breaks and an empty line before the body. The builders share no state. Only the live
 * and archive builders call the private audio helper, which may read a stored audio channel from
 * user preferences. A null session id or DVR is written into headers as the text "null".
 */
package com.pelriza.searchlight.connection.webrtc

import android.content.Context
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper

class WebRTCRequestTemplates {

    /**
     * All builders live in the companion, so callers use them without an instance. Each call
     * returns a new String, and nothing is cached between calls.
     */
    companion object {
        const val LIVE_CHANNEL_ID = 67
        const val AUTH_CHANNEL_ID = 0
        const val LIVE_CLIENT_ID = 1
        const val CLOSE_RECORDER_SESSION_CHANNEL_ID = 213
        const val CLOSE_RECORDER_SESSION_CLIENT_ID = 1
        const val PTZ_LIVE_STREAM_MUX_ID = 19
        const val MODIFY_ARCHIVE_STREAM_MUX_ID = 17
        /**
         * Used as the X-Keep-Alive value in most SOAP requests and as the timeout in the peer
         * stream's Keep-Alive header. The channel-details and live requests write the literal
         * timeout=10 instead, so changing this constant does not affect them.
         */
        private const val REQUEST_TIMEOUT = 10

        fun createWebRTCGetChannelDetailsRequest(videoSessionId: String?, dvr: DVR?, channelId: String): String {
            // The envelope is built from adjacent literals with no whitespace or line breaks
            // between tags. That keeps the body a single line, so trimIndent below leaves it
            // untouched and the byte count matches what is sent.
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GetChannelDetails xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<id>$channelId</id>" +
                    "</GetChannelDetails>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            // Content-Length counts bytes, not characters, because toByteArray encodes as UTF-8 by
            // default. For example, an "é" in channelId adds one character but two bytes. The
            // indented empty line becomes an empty line after trimIndent and separates headers
            // from body. The text ends right after the XML with no trailing newline, so the
            // receiver has to rely on Content-Length to find the end of the body.
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                Connection: Keep-Alive
                Keep-Alive: timeout=10, max=1000
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/GetChannelDetails"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Sends a GetRecordCoverage call. encoderId goes into sectorId, and startDate, endDate and
         * gapAllowed are copied verbatim as strings. gapAllowed is "7" when the caller gives
         * nothing.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun createWebRTCGetChannelSectorDetailsAvailabilityRequest(videoSessionId: String?, dvr: DVR?, channelId: String, encoderId: String, startDate: String, endDate: String, gapAllowed: String = "7"): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<GetRecordCoverage xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<channelId>$channelId</channelId>" +
                    "<sectorId>$encoderId</sectorId>" +
                    "<startTime>$startDate</startTime>" +
                    "<endTime>$endDate</endTime>" +
                    "<gapAllowed>$gapAllowed</gapAllowed>" +
                    "</GetRecordCoverage>" +
                    "</s:Body>" +
                    "</s:Envelope>"
            // Unlike the channel-details request, this one uses the single X-Keep-Alive header in
            // place of the Connection and Keep-Alive pair.
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/GetRecordCoverage"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Has the same shape as the channel-details request, with channelId sent as id, but it
         * calls GetChannelSectorDetails and uses the X-Keep-Alive header.
         */
        fun createWebRTCGetChannelSectorDetailsRequest(videoSessionId: String?, dvr: DVR?, channelId: String): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GetChannelSectorDetails xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<id>$channelId</id>" +
                    "</GetChannelSectorDetails>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/GetChannelSectorDetails"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Returns an audio RequestStream element, or "" when no audio should be requested: that
         * happens when playbackRate does not parse to exactly 1 (e.g. "2", "0.5" or "-1"), or when
         * no audio channel is given or stored for the camera.
         */
        private fun audio(audioChannelId: String?, encoderId: String, context: Context?, channelId: String, playbackRate: String = "1"): String {
            var tagBody = ""
            // Rates are compared as Int. So "1" and "01" allow audio, while "1.0" or " 1" do not,
            // because toIntOrNull returns null for them. The live request passes no rate, so the
            // default "1" means its audio always depends only on the channel lookup.
            if (playbackRate.toIntOrNull() == 1) {
                if (audioChannelId == null) {
                    // With no explicit channel, falls back to the audio channel saved in user
                    // preferences for this camera; a null context is passed through as is.
                    val retrievedAudioChannelId = UserPreferencesHelper.retrieveAudioChannel(context, channelId)
                    // When no channel is stored either, tagBody stays empty and the request
                    // carries only the video stream.
                    if (retrievedAudioChannelId != null) {
                        tagBody = "<RequestStream>" +
                                "<type>audio</type>" +
                                "<mediaId>${retrievedAudioChannelId}</mediaId>" +
                                "<sourceId>$encoderId</sourceId>" +
                                "</RequestStream>"
                    }
                } else {
                    // An explicit audioChannelId takes precedence, and the preference lookup is
                    // skipped.
                    tagBody = "<RequestStream>" +
                            "<type>audio</type>" +
                            "<mediaId>${audioChannelId}</mediaId>" +
                            "<sourceId>$encoderId</sourceId>" +
                            "</RequestStream>"
                }
            }
            return tagBody
        }

        /**
         * Requests one video stream, with mediaId set to channelId and sourceId set to encoderId.
         * An audio stream from audio() may follow it inside requestStreams. dataTypes is always
         * the wildcard "*".
         */
        fun createWebRTCCreateLiveRequest(videoSessionId: String?, dvr: DVR?, streamFormat: String, channelId: String, encoderId: String, frameType: String, audioChannelId: String? = null, context: Context?): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<CreateLiveRequest xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<streamFmt>$streamFormat</streamFmt>" +
                    "<requestStreams>" +
                    "<RequestStream>" +
                    "<type>video</type>" +
                    "<mediaId>${channelId}</mediaId>" +
                    "<sourceId>${encoderId}</sourceId>" +
                    "</RequestStream>" +
                    audio(audioChannelId, encoderId, context, channelId) +
                    "</requestStreams>" +
                    "<frameTypes>$frameType</frameTypes>" +
                    "<dataTypes>*</dataTypes>" +
                    "</CreateLiveRequest>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                Connection: Keep-Alive
                Keep-Alive: timeout=10, max=1000
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/CreateLiveRequest"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Sends the same streams as the live request, plus startTime and playbackRate. The
         * playbackRate string goes both into the XML and into audio(). So rate "1" may add an
         * audio stream, while rate "2" gives a video-only archive request.
         */
        fun createWebRTCCreateArchiveRequest(videoSessionId: String?, dvr: DVR?, streamFormat: String, channelId: String, encoderId: String, frameType: String, date: String, playbackRate: String, audioChannelId: String? = null, context: Context?): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<CreateArchiveRequest xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<streamFmt>$streamFormat</streamFmt>" +
                    "<requestStreams>" +
                    "<RequestStream>" +
                    "<type>video</type>" +
                    "<mediaId>${channelId}</mediaId>" +
                    "<sourceId>${encoderId}</sourceId>" +
                    "</RequestStream>" +
                    audio(audioChannelId, encoderId, context, channelId, playbackRate) +
                    "</requestStreams>" +
                    "<startTime>$date</startTime>" +
                    "<playbackRate>$playbackRate</playbackRate>" +
                    "<frameTypes>$frameType</frameTypes>" +
                    "<dataTypes>*</dataTypes>" +
                    "<bReleasePoster>true</bReleasePoster>" +
                    "</CreateArchiveRequest>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/CreateArchiveRequest"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Changes an existing stream identified by streamUri and sets a new rate and frame types.
         * The body always asks for video data only, with mediaTypes 1 and bIncludeAudio false,
         * whatever audio the archive request had.
         */
        fun createWebRTCModifyStreamRequest(videoSessionId: String?, dvr: DVR?, streamUri: String, frameType: String, playbackRate: String): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ModifyArchiveStream xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<streamUri>$streamUri</streamUri>" +
                    "<playbackRate>$playbackRate</playbackRate>" +
                    "<frameTypes>$frameType</frameTypes>" +
                    "<dataTypes>video</dataTypes>" +
                    "<mediaTypes>1</mediaTypes>" +
                    "<bReleasePoster>true</bReleasePoster>" +
                    "<bIncludeAudio>false</bIncludeAudio>" +
                    "</ModifyArchiveStream>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/ModifyArchiveStream"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Takes a dome id, whereas the release and move requests below take a control id.
         */
        fun createWebRTCPTZTakeControlRequest(videoSessionId: String?, dvr: DVR?, ptzDomeId: String): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<PTZTakeControl xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<ptzDomeId>${ptzDomeId}</ptzDomeId>" +
                    "</PTZTakeControl>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: "http://pelriza.com/device_ws/PTZTakeControl"
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        fun createWebRTCPTZReleaseControlRequest(videoSessionId: String?, dvr: DVR?, ptzControlId: String): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<PTZReleaseControl xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<ptzControlId>${ptzControlId}</ptzControlId>" +
                    "</PTZReleaseControl>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: http://pelriza.com/device_ws/PTZReleaseControl
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * pan, tilt and zoom are inserted as given strings with no range check. Focus and iris are
         * fixed at 0, duration at 0.4 and bNudge at false, so only the three given axes vary
         * between calls.
         */
        fun createWebRTCPTZMoveRequest(videoSessionId: String?, dvr: DVR?, ptzControlId: String, pan: String, tilt: String, zoom: String): String {
            val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<PTZMove xmlns=\"http://pelriza.com/device_ws/\">" +
                    "<ptzControlId>${ptzControlId}</ptzControlId>" +
                    "<pan>${pan}</pan>" +
                    "<tilt>${tilt}</tilt>" +
                    "<zoom>${zoom}</zoom>" +
                    "<focus>0</focus>" +
                    "<iris>0</iris>" +
                    "<duration>0.4</duration>" +
                    "<bNudge>false</bNudge>" +
                    "</PTZMove>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            return """
                POST /device_ws HTTP/1.1
                User-Agent: Mono Web Services Client Protocol 4.0.50524.0
                Content-Type: text/xml; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-Length: ${xml.toByteArray().size}
                SOAPAction: http://pelriza.com/device_ws/PTZMove
                Cookie: sessionId=$videoSessionId
                Host: ${dvr?.address}:${dvr?.port}
                
                $xml""".trimIndent()
        }

        /**
         * Double quotes are removed from the URL before it is placed on the request line. For
         * example, "\"/live/5\"" becomes /live/5. trimIndent drops the trailing line break, so
         * "\n\n" is appended to end the header block of this bodiless GET. Unlike the SOAP
         * requests, it carries no session cookie.
         */
        fun createWebRTCPeerStreamRequest(streamUrl: String, dvr: DVR?): String {
            return """
                GET ${streamUrl.replace("\"", "")} HTTP/1.1
                Connection: Keep-Alive
                Keep-Alive: timeout=$REQUEST_TIMEOUT, max=1000
                Connection: close
                Host: ${dvr?.address}:${dvr?.port}""".trimIndent() + "\n\n"
        }

        /**
         * Sends the token as a plain-text body after the empty line. It uses a JSESSIONID cookie
         * from the Session, where the SOAP requests use a sessionId cookie. Content-length comes
         * from tokenBytes, not from token, so the caller must pass the bytes that match the token
         * text. A null tokenBytes writes "null" as the length.
         */
        fun createWebRTCAuthenticateDeviceRequest(session: Session?, dvr: DVR?, token: String, tokenBytes: ByteArray?): String {
            return ("""
                POST /tokens/local HTTP/1.1
                Cookie: JSESSIONID=${session?.sessionId}
                Content-Type: text/plain; charset=utf-8
                X-Keep-Alive: $REQUEST_TIMEOUT
                Content-length: ${tokenBytes?.size}
                Connection: keep-alive
                Host: ${dvr?.address}:${dvr?.port}""".trimIndent() + "\n\n" + token)
        }

        /**
         * Built with explicit "\n" breaks and no trimIndent. The final empty line ends the headers
         * of this bodiless GET.
         */
        fun createWebRTCLogoutRequest(videoSessionId: String?, dvr: DVR?): String {
            return ("GET /Logout HTTP/1.1\n" +
                    "Host: ${dvr?.address}:${dvr?.port}\n" +
                    "Authorization: Session\n" +
                    "Cookie: sessionId=$videoSessionId\n" +
                    "\n")
        }
    }
}
