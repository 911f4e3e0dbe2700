// Stand-in for the machines the app talks to: one CES ("Command") server and the recorders it
// commands, each an HTTPS server on a loopback port the OS picks, with a self-signed certificate
// for the loopback name. In-process: StandIns.start(config) ... shutdown(); on its own: main
// prints their addresses (argument: a JSON config, by default stubs/servers/example-config.json).
package servers

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandIns {
    /** Starts the recorders, then the CES that lists them. */
    fun start(config: StandInConfig): Running {
        val recorders = config.recorders.map { RecorderServer(config, it).apply { start() } }
        val ces = CesServer(config, recorders.associate { it.recorder.id to it.url },
            recorders.associate { it.recorder.id to it.linkPort }).apply { start() }
        return Running(ces, recorders)
    }

    class Running(val ces: CesServer, val recorders: List<RecorderServer>) {
        val cesUrl get() = ces.url
        val recorderUrls get() = recorders.associate { it.recorder.id to it.url }

        fun recorder(id: String) = recorders.first { it.recorder.id == id }

        fun shutdown() {
            ces.shutdown()
            recorders.forEach { it.shutdown() }
        }
    }
}

fun main(args: Array<String>) {
    val config = StandInConfig.load(File(args.firstOrNull() ?: "stubs/servers/example-config.json"))
    val running = StandIns.start(config)
    Runtime.getRuntime().addShutdownHook(Thread { running.shutdown() })
    println("CES ${config.ces.name}: ${running.cesUrl}")
    config.ces.sessions.forEach { (session, user) -> println("  session $session ($user)") }
    running.recorders.forEach { println("Recorder ${it.recorder.id} ${it.recorder.name}: ${it.url}") }
    Thread.currentThread().join()
}

/** A server's own self-signed certificate for the names the loopback host goes by. */
internal class Tls(host: String) {
    val addresses: Array<InetAddress> = InetAddress.getAllByName(host)
    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName(host)
        .addSubjectAlternativeName(host)
        .apply { addresses.forEach { addSubjectAlternativeName(it.hostAddress.substringBefore('%')) } }
        .build()
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded)
        .joinToString(":") { "%02X".format(it) }

    /** Serves HTTP/1.1 over TLS on a port the OS picks. */
    fun serve(host: String, dispatcher: Dispatcher) = Served(this, host, dispatcher)
}

/** A MockWebServer serving HTTP/1.1 over TLS with the given dispatcher. */
internal class Served(tls: Tls, host: String, dispatcher: Dispatcher) {
    private val server = MockWebServer()
    val url: String

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(tls.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = dispatcher
        server.start(tls.addresses.first(), 0)
        url = "https://$host:${server.port}"
    }

    fun shutdown() {
        server.shutdown()
    }
}

/** Sessions handed out by a server, id to user name. */
internal class Sessions(given: Map<String, String> = mapOf()) {
    private val map = ConcurrentHashMap(given)

    fun open(user: String) = java.util.UUID.randomUUID().toString().also { map[it] = user }
    fun user(id: String?) = id?.let { map[it] }
    fun close(id: String?) = id?.let { map.remove(it) }
}

/** Recorder tokens the CES signs with the shared secret: base64 of "user|recorderId|expiry|mac". */
internal object Tokens {
    private const val LIFETIME_MS = 3_600_000L

    fun issue(secret: String, user: String, recorderId: String): String {
        val claims = "$user|$recorderId|${System.currentTimeMillis() + LIFETIME_MS}"
        return Base64.getEncoder().encodeToString("$claims|${mac(secret, claims)}".toByteArray())
    }

    /** The user a valid, unexpired token for this recorder names, else null. */
    fun check(secret: String, token: String, recorderId: String): String? {
        val text = runCatching { String(Base64.getMimeDecoder().decode(token.trim())) }.getOrNull() ?: return null
        val claims = text.substringBeforeLast('|')
        val (user, id, expiry) = claims.split('|').takeIf { it.size == 3 } ?: return null
        val valid = mac(secret, claims) == text.substringAfterLast('|') && id == recorderId &&
            (expiry.toLongOrNull() ?: 0) > System.currentTimeMillis()
        return user.takeIf { valid }
    }

    private fun mac(secret: String, text: String) = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The value of a cookie the request carries, over all its Cookie headers. */
internal fun RecordedRequest.cookie(name: String): String? =
    headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

internal fun respond(code: Int, body: String = "", type: String = "text/plain; charset=utf-8") =
    MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body)

internal fun String.xml() =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
