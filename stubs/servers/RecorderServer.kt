// Stand-in for a recorder (DVR), a device: its /info page, a session for a CES-signed token
// (/tokens/local, cookie sessionId), /Logout, the SOAP web service /device_ws (answered with the
// "s:" envelope prefix, SOAP faults for unknown channels, streams, domes or a missing session) and
// the media streams it opens (RecorderStream), over HTTPS and over its WebRTC data channel
// (DataChannelLink, its TCP candidate). PTZ controls held and moves are kept for tests to read.
package servers

import java.io.ByteArrayInputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.w3c.dom.Element

class RecorderServer(private val config: StandInConfig, val recorder: StandInConfig.Recorder) {
    private lateinit var server: Served
    private val link = DataChannelLink(config.host) { handle(it) }
    private val tls = Tls(config.host)
    private val sessions = Sessions()
    private val streams = ConcurrentHashMap<String, RecorderStream>()
    /** PTZ control held, by control token: the dome it moves. */
    val ptzControls = ConcurrentHashMap<String, String>()
    private val scheduler = Executors.newScheduledThreadPool(2) { Thread(it, "recorder-${recorder.id}").apply { isDaemon = true } }
    val url get() = server.url
    /** Port of the TCP candidate its WebRTC data channel is reached on. */
    val linkPort get() = link.port

    /** Every PTZ move asked of this recorder, in order. */
    val ptzMoves = CopyOnWriteArrayList<PtzMove>()

    /** The source (encoder or sector) of every stream opened, in order. */
    val streamSources = CopyOnWriteArrayList<String>()

    data class PtzMove(val dome: String, val pan: Double, val tilt: Double, val zoom: Double, val duration: Double)

    private class Fault(message: String) : Exception(message)

    fun start() {
        server = tls.serve(config.host, object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
        link.start()
    }

    /** Ends its WebRTC data-channel links, as a recorder that goes away does. */
    fun dropDataChannel() = link.drop()

    fun shutdown() {
        scheduler.shutdownNow()
        link.shutdown()
        server.shutdown()
    }

    /** Gives [user] a session, as a direct login to the device does; returns its sessionId. */
    fun openSession(user: String): String = sessions.open(user)

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: return respond(400)
        val session = request.cookie("sessionId")
        return when (path) {
            "/info" -> respond(200, info())
            "/tokens/local" -> Tokens.check(config.secret, request.body.readUtf8(), recorder.id)
                ?.takeIf { config.user(it) != null }
                ?.let { respond(200).addHeader("Set-Cookie", "sessionId=${sessions.open(it)}; path=/") }
                ?: respond(401, "Unauthorized")
            "/Logout" -> if (sessions.close(session) != null) respond(200) else respond(401, "Unauthorized")
            "/device_ws", "/device_ws/" -> soap(request, sessions.user(session))
            else -> streams[path]?.let { MockResponse().withWebSocketUpgrade(it.listener()) } ?: respond(404, "Not found")
        }
    }

    private fun info() = listOf(
        "system.details.name ${recorder.name}",
        "system.details.serial ${recorder.id}",
        "system.details.version ${recorder.version}",
        "system.details.channels ${recorder.cameras.size}",
    ).joinToString("\r\n", postfix = "\r\n")

    private fun soap(request: RecordedRequest, user: String?): MockResponse {
        val call = runCatching {
            val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
                .parse(ByteArrayInputStream(request.body.readByteArray()))
            (document.getElementsByTagNameNS(SOAP_ENV, "Body").item(0) as Element).childElements().first()
        }.getOrNull() ?: return fault("s:Client", "Malformed SOAP request")
        val action = request.getHeader("SOAPAction")?.trim('"', ' ')?.substringAfterLast('/')?.ifEmpty { null }
            ?: call.localName
        if (user == null) return fault("s:Client", "not_authorized: no valid sessionId")
        return try {
            val result = answer(action, call)
            envelope("<${action}Response xmlns=\"$NAMESPACE\"><${action}Result>$result</${action}Result></${action}Response>")
        } catch (e: Exception) {
            fault(if (e is Fault) "s:Client" else "s:Server", e.message ?: e.toString())
        }
    }

    private fun answer(action: String, call: Element): String = when (action) {
        "GetTime" -> time(Instant.now())
        "GetSystemDetails" -> "<name>${recorder.name.xml()}</name><serial>${recorder.id}</serial>" +
            "<version>${recorder.version.xml()}</version><channels>${recorder.cameras.size}</channels>"
        "GetChannelDetails" -> channelDetails(camera(call["id"]))
        "GetAllChannelDetails" -> recorder.cameras.joinToString("") { "<ChannelDetails>${channelDetails(it)}</ChannelDetails>" }
        "GetChannelSectorDetails" -> camera(call["id"]).sectors.joinToString("") {
            "<SectorDetails><id>${it.id.xml()}</id><name>${it.name.xml()}</name></SectorDetails>"
        }
        "CreateLiveRequest" -> openStream(call, archive = false)
        "CreateArchiveRequest" -> openStream(call, archive = true)
        "ModifyArchiveStream" -> {
            val uri = call["streamUri"].trim('"').let { if ("://" in it) "/" + it.substringAfter("://").substringAfter('/') else it }
            (streams[uri] ?: throw Fault("Unknown stream $uri")).rate = call["playbackRate"].toDouble()
            "true"
        }
        "GetRecordCoverage" -> coverage(camera(call["channelId"]), parseTime(call["startTime"]),
            parseTime(call["endTime"]), Duration.ofSeconds(call.opt("gapAllowed")?.toDouble()?.toLong() ?: 0))
        "PTZTakeControl" -> call["ptzDomeId"].let { dome ->
            if (recorder.cameras.none { it.ptz.isNotEmpty() && it.ptz == dome }) throw Fault("Unknown PTZ dome $dome")
            UUID.randomUUID().toString().also { ptzControls[it] = dome }
        }
        "PTZMove" -> {
            val dome = ptzControls[call["ptzControlId"]] ?: throw Fault("not_in_control of a PTZ dome")
            ptzMoves += PtzMove(dome, call["pan"].toDouble(), call["tilt"].toDouble(), call["zoom"].toDouble(),
                call.opt("duration")?.toDouble() ?: 0.0)
            "true"
        }
        "PTZReleaseControl" -> { ptzControls.remove(call["ptzControlId"]) ?: throw Fault("not_in_control of a PTZ dome"); "true" }
        else -> throw Fault("Unknown action $action")
    }

    private fun camera(id: String) = recorder.cameras.firstOrNull { it.id == id } ?: throw Fault("Unknown channel $id")

    private fun channelDetails(camera: StandInConfig.Camera): String {
        val (width, height) = Qadp.jpegSize(config.picture(camera, recorder))
        val video = camera.encoders.joinToString("") {
            "<VideoDetails><encoderId>${it.id.xml()}</encoderId><codec>${it.codec.xml()}</codec>" +
                "<resolutionHint>${it.hint}</resolutionHint><width>$width</width><height>$height</height>" +
                "<fps>${recorder.fps}</fps></VideoDetails>"
        }
        val assocIds = camera.audio?.let { "<assocIds><string>${it.xml()}</string></assocIds>" } ?: ""
        return "<id>${camera.id.xml()}</id><name>${camera.name.xml()}</name><video>$video</video>$assocIds"
    }

    /** Opens a stream of the requested video source; returns the path its websocket is served on. */
    private fun openStream(call: Element, archive: Boolean): String {
        val video = call.descendants("RequestStream").firstOrNull { it.opt("type") == "video" }
            ?: throw Fault("No video stream requested")
        val camera = camera(video["mediaId"])
        val source = video["sourceId"]
        if (camera.encoders.none { it.id == source } && camera.sectors.none { it.id == source }) {
            throw Fault("Unknown source $source of channel ${camera.id}")
        }
        val start = if (archive) parseTime(call["startTime"]) else null
        if (start != null && !recordedAt(camera, start)) throw Fault("No recording of channel ${camera.id} at ${time(start)}")
        val rate = if (archive) call.opt("playbackRate")?.toDouble() ?: 1.0 else 1.0
        val path = "/stream/${if (archive) "archive" else "live"}/${UUID.randomUUID()}"
        val codec = (camera.encoders.firstOrNull { it.id == source } ?: camera.encoders.first()).codec
        streamSources += source
        streams[path] = RecorderStream(scheduler, camera, camera.id.toIntOrNull() ?: (recorder.cameras.indexOf(camera) + 1),
            config.picture(camera, recorder), codec, recorder.fps, start, rate) { recordedAt(camera, it) }
        return path
    }

    private fun recordedAt(camera: StandInConfig.Camera, time: Instant): Boolean {
        val now = Instant.now()
        return camera.recorded.any { time >= it.start(now) && time <= minOf(it.end(now), now) }
    }

    /** The recorded segments within [from, to]; gaps up to [gap] are bridged. */
    private fun coverage(camera: StandInConfig.Camera, from: Instant, to: Instant, gap: Duration): String {
        val now = Instant.now()
        val segments = camera.recorded.map { maxOf(it.start(now), from) to minOf(it.end(now), to, now) }
            .filter { it.first < it.second }.sortedBy { it.first }
            .fold(listOf<Pair<Instant, Instant>>()) { merged, next ->
                val last = merged.lastOrNull()
                if (last != null && next.first <= last.second + gap) merged.dropLast(1) + (last.first to maxOf(last.second, next.second))
                else merged + next
            }
        return segments.joinToString("") { (start, end) ->
            "<RecordSegment><startTime>${ticks(start)}</startTime><endTime>${ticks(end)}</endTime></RecordSegment>"
        }
    }

    /** A .NET time: the text and its ticks of 100 ns since 0001-01-01. */
    private fun ticks(time: Instant) = "<tm>${time(time)}</tm><ticks>${time.toEpochMilli() * 10_000 + 621_355_968_000_000_000}</ticks>"

    private fun time(time: Instant) = SOAP_TIME.format(time)

    private fun parseTime(text: String): Instant = runCatching { Instant.parse(text) }
        .recoverCatching { LocalDateTime.parse(text.removeSuffix("Z")).toInstant(ZoneOffset.UTC) }
        .getOrElse { throw Fault("Bad time $text") }

    private fun envelope(body: String, code: Int = 200) = respond(code,
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"$SOAP_ENV\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
            "<s:Body>$body</s:Body></s:Envelope>", "text/xml; charset=utf-8")

    private fun fault(code: String, text: String) =
        envelope("<s:Fault><faultcode>$code</faultcode><faultstring>${text.xml()}</faultstring></s:Fault>", 500)

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private fun Element.descendants(name: String): List<Element> =
        getElementsByTagNameNS("*", name).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    private fun Element.opt(name: String): String? = descendants(name).firstOrNull()?.textContent?.trim()

    private operator fun Element.get(name: String): String = opt(name) ?: throw Fault("Missing $name")

    private companion object {
        const val NAMESPACE = "http://pelriza.com/device_ws/"
        const val SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/"
        val SOAP_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}
