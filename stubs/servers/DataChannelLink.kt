// Stand-in for a recorder's end of the WebRTC data channel, as the org.webrtc stand-in carries it:
// a TCP listener (the recorder's TCP candidate) whose messages are framed as channel id (2 bytes),
// binary flag (1 byte), length (4 bytes, big-endian), payload. Each payload is a stream message of
// the app's data-channel mux (magic, flags, stream id, window, ack bytes; then data); a message
// that opens a stream carries a raw HTTP request, which goes through the recorder's own HTTP
// dispatch; so does a later request on a stream kept open (the legacy client's keep-alive, sent
// without the create flag). The answer goes back on that stream as a raw HTTP response that
// finishes it, or, for a media stream path, as the stream's QADP frames until the app closes the
// stream. drop() ends every link, as a recorder that goes away does.
package servers

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

internal class DataChannelLink(host: String, private val handle: (RecordedRequest) -> MockResponse) {
    private val server = ServerSocket(0, 50, InetAddress.getByName(host))
    val port get() = server.localPort

    private val links = CopyOnWriteArrayList<Socket>()

    fun start() = daemon("data-channel-link") {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            links += socket
            daemon("data-channel-link-${socket.port}") { Connection(socket).read() }
        }
    }

    fun drop() = links.onEach { runCatching { it.close() } }.clear()

    fun shutdown() = server.close()

    private inner class Connection(private val socket: Socket) {
        private val output = DataOutputStream(socket.getOutputStream())
        private val streams = ConcurrentHashMap<Int, WebSocketListener>()

        fun read() = runCatching {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val channel = input.readUnsignedShort()
                input.readByte()
                val payload = ByteArray(input.readInt()).also { input.readFully(it) }
                val message = ByteBuffer.wrap(payload)
                val flags = message.getShort(2).toInt() and 0xFFFF
                val stream = message.getShort(4).toInt() and 0xFFFF
                val data = payload.copyOfRange(12, payload.size)
                when {
                    flags and CLOSE != 0 -> streams.remove(stream)?.onClosing(webSocket(channel, stream), 1000, "")
                    data.isNotEmpty() && !streams.containsKey(stream) -> answer(channel, stream, data)
                }
            }
        }.also { streams.values.forEach { it.onFailure(webSocket(0, 0), java.io.EOFException(), null) } }

        private fun answer(channel: Int, stream: Int, raw: ByteArray) {
            val text = String(raw, Charsets.UTF_8)
            val split = Regex("\r?\n\r?\n").find(text)?.range ?: (text.length until text.length)
            val lines = text.substring(0, split.first).lines()
            val headers = Headers.Builder().apply { lines.drop(1).filter { ':' in it }.forEach { add(it) } }.build()
            val body = Buffer().writeUtf8(text.substring(minOf(split.last + 1, text.length)))
            val response = handle(RecordedRequest(lines.first(), headers, listOf(), body.size, body, 0, socket))
            val listener = response.webSocketListener
            if (listener != null) {
                streams[stream] = listener
                listener.onOpen(webSocket(channel, stream), Response.Builder().request(Request.Builder().url("https://localhost/").build())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK").build())
                return
            }
            val content = response.getBody()?.readByteArray() ?: ByteArray(0)
            val head = StringBuilder("${response.status}\r\n")
            response.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
            head.append("Content-Length: ${content.size}\r\n\r\n")
            send(channel, stream, FINISH, head.toString().toByteArray() + content)
        }

        /** The media stream's sink: each binary message goes out on the stream; closing finishes it. */
        private fun webSocket(channel: Int, stream: Int) = object : WebSocket {
            override fun request() = Request.Builder().url("https://localhost/").build()
            override fun queueSize() = 0L
            override fun send(text: String) = send(ByteString.of(*text.toByteArray()))
            override fun send(bytes: ByteString) = streams.containsKey(stream) && send(channel, stream, 0, bytes.toByteArray())
            override fun close(code: Int, reason: String?) = (streams.remove(stream) != null).also { send(channel, stream, FINISH, ByteArray(0)) }
            override fun cancel() { streams.remove(stream) }
        }

        private fun send(channel: Int, stream: Int, flags: Int, data: ByteArray): Boolean = runCatching {
            synchronized(output) {
                output.writeShort(channel)
                output.writeByte(1)
                output.writeInt(12 + data.size)
                output.writeShort(0xbeef)
                output.writeShort(flags)
                output.writeShort(stream)
                output.writeShort(50)
                output.writeInt(0)
                output.write(data)
                output.flush()
            }
        }.isSuccess
    }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    private companion object {
        const val FINISH = 0x2
        const val CLOSE = 0x4
    }
}
