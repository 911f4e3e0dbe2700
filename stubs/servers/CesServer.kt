// Stand-in for the CES ("Command") server, which commands the recorders: the login page, the
// version info, a user's MemberView, the WebRTC ICE configuration, recorder security tokens, the
// resource topology of its recorders and cameras, and the WebRTC signalling websocket. Every call
// but the login page needs the JSESSIONID of a session it gave out (401 otherwise).
package servers

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class CesServer(
    private val config: StandInConfig,
    private val recorderUrls: Map<String, String>,
    /** Port of each recorder's data-channel TCP candidate. */
    private val recorderLinks: Map<String, Int> = mapOf(),
) {
    private lateinit var server: Served
    private val tls = Tls(config.host)
    private val sessions = Sessions(config.ces.sessions)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val started = Instant.now()
    val url get() = server.url

    /** Every text frame the app sent on the signalling websocket, in order. */
    val signals = CopyOnWriteArrayList<String>()

    fun start() {
        server = tls.serve(config.host, object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
    }

    fun shutdown() = server.shutdown()

    /** Gives [user] a session, as a login does; returns its JSESSIONID. */
    fun openSession(user: String): String = sessions.open(user)

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return respond(400)
        val path = url.encodedPath
        if (path == "/Command/index.jsp") return login(request)
        val socket = path == "/Command/websocket"
        val session = request.cookie("JSESSIONID") ?: request.cookie("auth-token")
            ?: url.queryParameter("sessionId").takeIf { socket }
        val user = sessions.user(session)?.let { config.user(it) } ?: return respond(401, "Unauthorized")
        return when {
            socket -> MockResponse().withWebSocketUpgrade(Signalling(user))
            path == "/Command/info" -> respond(200, info())
            path.startsWith("/Command/rest/users/") ->
                config.user(url.pathSegments.last())?.let { json(memberView(it)) } ?: respond(404, "No such user")
            path == "/Command/webrtc/configuration" -> json(webRtcConfiguration(user))
            path == "/Command/securityToken" -> securityToken(user, url.queryParameter("deviceid"))
            path == "/Command/rest/resources/resources" ->
                json(url.queryParameterValues("resourceIds").filterNotNull().mapNotNull { resource(user, it) })
            path == "/Command/Logout" -> respond(200).also { sessions.close(session) }
            else -> respond(404, "Not found")
        }
    }

    /** A Basic Authorization header of a known user opens a session; without one, the page alone. */
    private fun login(request: RecordedRequest): MockResponse {
        val authorization = request.getHeader("Authorization") ?: return respond(200, page(), "text/html")
        val (name, password) = String(Base64.getDecoder().decode(authorization.substringAfter(' ').trim()))
            .split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val user = config.user(name)?.takeIf { it.password == password } ?: return respond(401, "Unauthorized")
        return respond(200, page(), "text/html")
            .addHeader("Set-Cookie", "JSESSIONID=${sessions.open(user.name)}; Path=/Command; Secure; HttpOnly")
    }

    private fun page() = "<html><head><title>${config.ces.name.xml()}</title></head><body>Command</body></html>"

    private fun info() = listOf(
        "system.details.name ${config.ces.name}",
        "system.details.version ${config.ces.version}",
        "system.details.started $started",
        "system.details.recorders ${config.recorders.size}",
    ).joinToString("\r\n", postfix = "\r\n")

    private fun memberView(user: StandInConfig.User): Map<String, Any?> {
        val roots = config.recorders.filter { user.mayReach(it.id) }.map { it.id.toLong() }
        fun rootsIf(vararg rights: String) = if (rights.any { it in user.rights }) roots else listOf()
        return mapOf(
            "name" to user.name,
            "profileId" to config.ces.users.indexOf(user) + 1L,
            "detailsView" to mapOf(
                "fullname" to user.fullname, "email" to user.email, "active" to true,
                "admin" to ("MANAGE_SYSTEM_TREE" in user.rights),
            ),
            "termsAccepted" to true,
            "type" to "LOCAL_USER",
            "assembledRights" to user.rights,
            "assembledAppRights" to user.appRights,
            "assembledAppData" to user.apps.map { mapOf("appId" to it.appId, "appRights" to it.appRights) },
            "assembledSystemRoots" to rootsIf("MONITOR_SYSTEM_TREE", "MANAGE_SYSTEM_TREE"),
            "assembledLogicalRoots" to rootsIf("MONITOR_LOGICAL_TREE", "MANAGE_LOGICAL_TREE"),
            "allAssignedRoots" to roots,
        )
    }

    /** STUN servers with the WEBRTC right, TURN servers (with credentials) with WEBRTC_TURN. */
    private fun webRtcConfiguration(user: StandInConfig.User): Map<String, Any?> {
        val stun = "WEBRTC" in user.rights
        val turn = "WEBRTC_TURN" in user.rights
        val servers = config.ces.iceServers.filter { if (it.url.startsWith("turn")) turn else stun || turn }
        return mapOf(
            "enabled" to (config.ces.webrtc && (stun || turn)),
            "iceConfig" to servers.map { server ->
                mapOf("url" to server.url, "credential" to server.user?.let { mapOf("user" to it, "pass" to server.pass) })
            },
        )
    }

    private fun securityToken(user: StandInConfig.User, recorderId: String?): MockResponse = when {
        config.recorder(recorderId) == null -> respond(404, "No such device")
        !user.mayReach(recorderId!!) -> respond(403, "Forbidden")
        else -> respond(200, Tokens.issue(config.secret, user.name, recorderId))
    }

    /** A ResourceWrapper for a recorder (by its id) or a camera (by its resourceId) the user may reach. */
    private fun resource(user: StandInConfig.User, id: String): Map<String, Any?>? {
        config.recorder(id)?.takeIf { user.mayReach(id) }?.let { return wrapper(recorderResource(it), "DEVICE") }
        val recorder = config.recorders.firstOrNull { r -> r.cameras.any { it.resourceId?.toString() == id } }
            ?.takeIf { user.mayReach(it.id) } ?: return null
        return wrapper(cameraResource(recorder, recorder.cameras.first { it.resourceId?.toString() == id }), "CHANNEL")
    }

    private fun wrapper(resource: Map<String, Any?>, type: String) =
        mapOf("resource" to resource, "type" to type, "linkToCameraThumbnails" to listOf<String>())

    private fun recorderResource(recorder: StandInConfig.Recorder): Map<String, Any?> {
        val address = config.host
        val port = recorderUrls.getValue(recorder.id).substringAfterLast(':')
        return mapOf(
            "id" to recorder.id.toInt(), "idAsString" to recorder.id, "deviceId" to recorder.id,
            "name" to recorder.name, "type" to "DEVICE", "rootDevice" to true, "video" to true,
            "timeCreated" to started.toEpochMilli(),
            "resourceAssociationIds" to recorder.cameras.mapNotNull { it.resourceId?.toLong() },
            "cells" to listOf<Any>(), "viewMetaData" to "",
            "deviceView" to mapOf(
                "deviceId" to recorder.id, "name" to recorder.name, "family" to "recorder",
                "connectState" to "ONLINE", "serial" to recorder.id, "softwareVersion" to recorder.version,
                "channelsInUse" to recorder.cameras.size, "channelsMax" to recorder.cameras.size,
                "hostnames" to listOf(config.host), "ipAddresses" to listOf(address),
                "primaryAddress" to "$address:$port", "registrationAddress" to "$address:$port",
                "userAddressZones" to listOf(mapOf("name" to "loopback", "address" to address, "httpsPort" to port)),
                "timezoneInfo" to mapOf("zoneBias" to recorder.zoneBias, "standardName" to "UTC", "daylightName" to "UTC"),
                "outOfService" to false, "r5" to false,
            ),
        )
    }

    private fun cameraResource(recorder: StandInConfig.Recorder, camera: StandInConfig.Camera) = mapOf(
        "id" to camera.resourceId, "idAsString" to camera.resourceId.toString(), "deviceId" to recorder.id,
        "name" to camera.name, "type" to "CHANNEL", "linkType" to "CHANNEL", "channelId" to camera.id,
        "parentResourceId" to recorder.id.toInt(), "video" to true, "text" to true,
        "cells" to listOf<Any>(), "viewMetaData" to "",
        "channelView" to mapOf(
            "channelId" to camera.id, "channelName" to camera.name, "channelState" to "ONLINE",
            "ptzDomeIdentifier" to camera.ptz.ifEmpty { null }, "assocIds" to listOfNotNull(camera.audio),
            "video" to camera.encoders.map { it.id },
        ),
    )

    private fun json(body: Any) = respond(200, gson.toJson(body), "application/json")

    /**
     * The signalling websocket. The CES relays sms messages to "device.<id>"; a recorder reached
     * this way answers WebRTC.CreateConnection with its result, an SDP answer signal and then a
     * signal of its TCP candidate.
     */
    private inner class Signalling(private val user: StandInConfig.User) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            signals += text
            val sms = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val recorderId = sms.text("to")?.substringAfter("device.") ?: return
            if (sms.text("type") != "sms") return
            val rpc = runCatching {
                JsonParser.parseString(String(Base64.getMimeDecoder().decode(sms.text("content")))).asJsonObject
            }.getOrNull() ?: return
            val id = rpc.text("id")
            val method = rpc.text("method") ?: return // a reply to one of ours
            val params = rpc.getAsJsonObject("params")
            fun send(message: Map<String, Any?>) = webSocket.send(gson.toJson(mapOf(
                "type" to "sms", "from" to "device.$recorderId", "contentType" to "application/json",
                "content" to Base64.getEncoder().encodeToString(gson.toJson(message).toByteArray()),
            )))
            fun reply(result: Any?) = id?.let { send(mapOf("jsonrpc" to "2.0", "id" to it, "result" to result)) }
            fun error(code: Int, message: String) = id?.let {
                send(mapOf("jsonrpc" to "2.0", "id" to it, "error" to mapOf("code" to code, "message" to message)))
            }
            val reachable = config.recorder(recorderId) != null && user.mayReach(recorderId) &&
                ("WEBRTC" in user.rights || "WEBRTC_TURN" in user.rights)
            when {
                !reachable -> error(-32000, "device.$recorderId is not reachable")
                method == "WebRTC.CreateConnection" -> {
                    val cxnId = params?.text("cxnId")
                    val offer = params?.text("offer")?.let { JsonParser.parseString(it).asJsonObject.text("sdp") } ?: ""
                    reply(mapOf("cxnId" to cxnId))
                    send(mapOf(
                        "jsonrpc" to "2.0", "method" to "WebRTC.SignalConnection", "id" to UUID.randomUUID().toString(),
                        "params" to mapOf("cxnId" to cxnId, "signal" to gson.toJson(mapOf("sdp" to answer(offer)))),
                    ))
                    recorderLinks[recorderId]?.let { port ->
                        val candidate = "candidate:1 1 tcp 1518280447 ${tls.addresses.first().hostAddress} $port typ host tcptype passive"
                        send(mapOf(
                            "jsonrpc" to "2.0", "method" to "WebRTC.SignalConnection", "id" to UUID.randomUUID().toString(),
                            "params" to mapOf("cxnId" to cxnId, "signal" to gson.toJson(
                                mapOf("candidate" to candidate, "sdpMid" to "0", "sdpMLineIndex" to 0))),
                        ))
                    }
                }
                method == "WebRTC.SignalConnection" -> reply(null)
                else -> error(-32601, "Method not found")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        /** The recorder's answer to an offer: its media sections, with the recorder's own ICE and DTLS. */
        private fun answer(offer: String): String {
            val ufrag = UUID.randomUUID().toString().take(8)
            val pwd = UUID.randomUUID().toString().replace("-", "")
            val lines = offer.lines().filter { it.isNotBlank() }.mapNotNull { line ->
                when {
                    line.startsWith("o=") -> "o=- ${System.currentTimeMillis()} 2 IN IP4 127.0.0.1"
                    line.startsWith("a=ice-ufrag:") -> "a=ice-ufrag:$ufrag"
                    line.startsWith("a=ice-pwd:") -> "a=ice-pwd:$pwd"
                    line.startsWith("a=fingerprint:") -> "a=fingerprint:sha-256 ${tls.fingerprint}"
                    line.startsWith("a=setup:") -> "a=setup:active"
                    line.startsWith("a=candidate:") || line.startsWith("a=ice-options:") ||
                        line == "a=end-of-candidates" -> null
                    else -> line
                }
            }
            val session = listOf("v=0", "o=- ${System.currentTimeMillis()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0")
            return (if (lines.isEmpty()) session else lines).joinToString("\r\n", postfix = "\r\n")
        }
    }

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
