// Stand-in for a recorder's live and archive media streams: over the websocket on the path a
// CreateLiveRequest or CreateArchiveRequest returned, one QADP frame per binary message, a few per
// second until the socket closes: key frames of the camera's picture (JPEG, or H.264 from H264.kt) and, once a second, a
// text frame for the text overlay. Timestamps are now (live) or run from the requested start at
// the requested rate (archive), which ends with an end-of-stream frame where the recording ends.
package servers

import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

internal class RecorderStream(
    private val scheduler: ScheduledExecutorService,
    private val camera: StandInConfig.Camera,
    private val cameraNumber: Int,
    private val picture: ByteArray,
    /** The requested encoder's codec, "jpeg" or "h264". */
    private val codec: String,
    private val fps: Int,
    /** Archive start; null for live. */
    start: Instant?,
    @Volatile var rate: Double,
    /** Whether the camera recorded at that time. */
    private val recorded: (Instant) -> Boolean,
) {
    private var position = start
    private val size = Qadp.jpegSize(picture)
    private val payload = if (codec == "h264") H264.keyFrame(picture) else picture
    private val metadata = Qadp.metadata(camera.privacy, camera.mount)

    fun listener() = object : WebSocketListener() {
        private var task: ScheduledFuture<*>? = null
        private var frames = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            task = scheduler.scheduleAtFixedRate({
                if (!runCatching { sendFrames(webSocket, frames++) }.getOrDefault(false)) task?.cancel(false)
            }, 0, 1000L / fps, TimeUnit.MILLISECONDS)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            task?.cancel(false)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            task?.cancel(false)
        }
    }

    /** Sends the next frame (and now and then a text frame); false once the stream is over. */
    private fun sendFrames(webSocket: WebSocket, index: Int): Boolean {
        val archive = position != null
        val time = synchronized(this) {
            position?.also { position = it + Duration.ofNanos((rate * 1_000_000_000 / fps).toLong()) }
        } ?: Instant.now()
        val micros = time.epochSecond * 1_000_000 + time.nano / 1_000
        if (archive && !recorded(time)) {
            webSocket.send(Qadp.endOfStream(micros).toByteString())
            webSocket.close(1000, "End of recording")
            return false
        }
        val frame = Qadp.video(cameraNumber, size.first, size.second, codec, payload, micros, metadata)
        if (!webSocket.send(frame.toByteString())) return false
        if (index % fps == 0) {
            val speed = if (archive) " x" + rate.toBigDecimal().stripTrailingZeros().toPlainString() else ""
            val text = "${camera.name} ${TEXT_TIME.format(time)}$speed"
            webSocket.send(Qadp.text(camera.id, camera.name, "", text, micros).toByteString())
        }
        return true
    }

    private companion object {
        val TEXT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    }
}

/**
 * QADP frames, big-endian: a 40-byte common header (magic, type, sequence, dataSize, metaSize,
 * realTimestamp, timestamp, flags), the type header, then the data and any trailing metadata
 * (little-endian entries after a 0x80000001 tag).
 */
internal object Qadp {
    private const val MAGIC = 0x12345679
    private const val VIDEO = 1
    private const val END_OF_STREAM = 3
    private const val TEXT = 5
    private const val KEY_FRAME = 1

    /** A key frame: camera id, width, height and codec, then the picture and the metadata. */
    fun video(cameraId: Int, width: Int, height: Int, codec: String, picture: ByteArray, micros: Long, meta: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(68 + picture.size + meta.size).common(VIDEO, picture.size, micros, KEY_FRAME, meta.size)
            .putInt(cameraId).putInt(width).putInt(height).put(codec.toByteArray().copyOf(16)).put(picture).put(meta).array()

    /**
     * Metadata entries (0xDADADADA, type, length, payload): the privacy patches (type 0xF00, u16 left/top/right/bottom
     * each) and a fisheye camera's mount (type 0xE, the code in the fourth byte); none without either.
     */
    fun metadata(patches: List<StandInConfig.Patch>, mount: Int?): ByteArray {
        if (patches.isEmpty() && mount == null) return ByteArray(0)
        val buffer = ByteBuffer.allocate(4 + (if (patches.isEmpty()) 0 else 12 + patches.size * 8) + (if (mount == null) 0 else 16))
            .order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0x80000001.toInt())
        if (patches.isNotEmpty()) buffer.putInt(0xDADADADA.toInt()).putInt(0xF00).putInt(patches.size * 8)
        patches.forEach { buffer.putShort(it.left.toShort()).putShort(it.top.toShort()).putShort(it.right.toShort()).putShort(it.bottom.toShort()) }
        mount?.let { buffer.putInt(0xDADADADA.toInt()).putInt(0xE).putInt(4).putInt(it shl 24) }
        return buffer.array()
    }

    /** Five sizes (source id, encoding, title, prefix, text), then the five strings. */
    fun text(sourceId: String, title: String, prefix: String, text: String, micros: Long): ByteArray {
        val strings = listOf(sourceId, "utf-8", title, prefix, text).map { it.toByteArray() }
        val buffer = ByteBuffer.allocate(60 + strings.sumOf { it.size }).common(TEXT, 0, micros, 0)
        strings.forEach { buffer.putInt(it.size) }
        strings.forEach { buffer.put(it) }
        return buffer.array()
    }

    fun endOfStream(micros: Long): ByteArray = ByteBuffer.allocate(40).common(END_OF_STREAM, 0, micros, 0).array()

    private fun ByteBuffer.common(type: Int, dataSize: Int, micros: Long, flags: Int, metaSize: Int = 0): ByteBuffer =
        putInt(MAGIC).putInt(type).putInt(0).putInt(dataSize).putInt(metaSize).putLong(micros).putLong(micros).putInt(flags)

    /** Width and height from the JPEG's start-of-frame segment. */
    fun jpegSize(jpeg: ByteArray): Pair<Int, Int> {
        fun u16(i: Int) = (jpeg[i].toInt() and 0xFF shl 8) or (jpeg[i + 1].toInt() and 0xFF)
        var i = 2
        while (i + 8 < jpeg.size) {
            val marker = jpeg[i + 1].toInt() and 0xFF
            if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) return u16(i + 7) to u16(i + 5)
            i += 2 + u16(i + 2)
        }
        error("No start of frame in the JPEG")
    }
}
