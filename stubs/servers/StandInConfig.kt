// Stand-in configuration for the stand-in CES ("Command") server and recorders: their users with
// rights and app rights, their recorders with cameras, encoders, sectors, PTZ domes and recorded
// ranges. Built in code or loaded from a JSON file (see example-config.json beside this file).
package servers

import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID

class StandInConfig(
    /** Loopback name the servers are reached by and their certificates are made for. */
    var host: String = "localhost",
    /** Shared by the CES, which signs recorder tokens with it, and the recorders, which check them. */
    var secret: String = UUID.randomUUID().toString(),
    var ces: Ces = Ces(),
    var recorders: List<Recorder> = listOf(),
) {
    /** Folder relative picture paths are read from. */
    @Transient var baseDir: File = File(".")

    class Ces(
        var name: String = "Stand-in CES",
        var version: String = "2.13.1.0",
        var webrtc: Boolean = true,
        var iceServers: List<IceServer> = listOf(),
        var users: List<User> = listOf(),
        /** Sessions given in advance: JSESSIONID to user name. */
        var sessions: Map<String, String> = mapOf(),
    )

    class IceServer(var url: String = "", var user: String? = null, var pass: String? = null)

    class User(
        var name: String = "",
        var password: String = "",
        var fullname: String = "",
        var email: String? = null,
        /** AssembledRights names, e.g. MONITOR_SYSTEM_TREE, PRIVACY_UNMASK, WEBRTC, WEBRTC_TURN. */
        var rights: List<String> = listOf(),
        var appRights: List<String> = listOf(),
        var apps: List<App> = listOf(),
        /** Ids of the recorders the user may reach; empty for all. */
        var recorders: List<String> = listOf(),
    ) {
        fun mayReach(recorderId: String) = recorders.isEmpty() || recorderId in recorders
    }

    class App(var appId: String = "", var appRights: List<String> = listOf())

    class Recorder(
        /** Numeric: the CES hands it out as a resource id. */
        var id: String = "",
        var name: String = "",
        var version: String = "",
        /** Minutes, as in TimezoneInfo.zoneBias. */
        var zoneBias: Int = 0,
        var fps: Int = 4,
        var jpeg: String = "",
        var cameras: List<Camera> = listOf(),
    )

    class Camera(
        var id: String = "",
        var name: String = "",
        /** CES resource id of the channel, if the CES is to list it. */
        var resourceId: Int? = null,
        /** PTZ dome id; empty for a fixed camera. */
        var ptz: String = "",
        /** Associated audio channel id ("audio.channel…"), if any. */
        var audio: String? = null,
        var jpeg: String? = null,
        var encoders: List<Encoder> = listOf(),
        var sectors: List<Sector> = listOf(),
        var recorded: List<Range> = listOf(),
        /** Privacy patches the recorder masks, sent with each key frame. */
        var privacy: List<Patch> = listOf(),
        /** A fisheye camera's mount code (0 wall, 1 ceiling, 2 table), sent with each key frame; null for a flat one. */
        var mount: Int? = null,
    )

    /** In 1/100 % of the frame (0-10000): left and top margins, right margin, height; as sent. */
    class Patch(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0)

    /** hint: resolution bit mask, 1 = low, 2 = medium, 4 = high. */
    class Encoder(var id: String = "", var codec: String = "jpeg", var hint: Int = 7)

    class Sector(var id: String = "", var name: String = "")

    /** Each end is an ISO instant, "now" or "now-" followed by an ISO duration ("now-PT2H"). */
    class Range(var from: String = "", var to: String = "") {
        fun start(now: Instant) = instant(from, now)
        fun end(now: Instant) = instant(to, now)
    }

    fun user(name: String?) = ces.users.firstOrNull { it.name == name }

    fun recorder(id: String?) = recorders.firstOrNull { it.id == id }

    fun picture(camera: Camera, recorder: Recorder): ByteArray =
        File(camera.jpeg ?: recorder.jpeg).let { if (it.isAbsolute) it else File(baseDir, it.path) }.readBytes()

    companion object {
        fun load(file: File): StandInConfig =
            Gson().fromJson(file.readText(), StandInConfig::class.java).also { it.baseDir = file.absoluteFile.parentFile }

        private fun instant(text: String, now: Instant): Instant = when {
            text == "now" -> now
            text.startsWith("now-") -> now - Duration.parse(text.removePrefix("now-"))
            else -> Instant.parse(text)
        }
    }
}
