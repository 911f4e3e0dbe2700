/*
 * Sets up and tears down the app and its servers for the video tests. Building an instance loads
 * the example server configuration, applies adjust and starts the servers. start then launches
 * DashboardActivity and plays React's messages in order: CESInfo for the login, PageTitle for
 * Video Access, then the topology. Tests poll with idleUntil, which runs the main looper and
 * updates the host's surfaces in 100 ms steps, and they read the view tree with find and texts.
 * offline and unreachable must be filled before start, and stop must run after every test.
 */
package com.pelriza.searchlight.searchlight

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.pelriza.searchlight.R
import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.native_modules.CESDetails
import com.pelriza.searchlight.native_modules.Message
import com.pelriza.searchlight.native_modules.NativePageNames
import com.pelriza.searchlight.start.HostSurfaces
import com.pelriza.searchlight.start.descendants
import com.pelriza.searchlight.start.runMainLooper
import com.pelriza.searchlight.enums.VideoFitType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.grid.VideoGridView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import servers.StandInConfig
import servers.StandIns
import java.io.File

/**
 * The video jobs' start: the stand-ins run, the dashboard is launched and the test plays the React side (login,
 * page, topology) to them; the host hands shown views their surfaces while the looper runs.
 * Tests using it run with the shadows HostTextureView, HostSurfaceView and HostGLSurfaceView.
 */
class VideoStart(adjust: StandInConfig.() -> Unit = {}) {
    // The path is relative, so it resolves against the working directory the tests run in.
    val config = StandInConfig.load(File("stubs/servers/example-config.json")).apply(adjust)
    // The servers start as soon as the object is built, before start is called.
    val servers = StandIns.start(config)
    lateinit var controller: ActivityController<DashboardActivity>
    // activity and root read through controller, so using them before start throws for the
    // uninitialized lateinit.
    val activity: DashboardActivity get() = controller.get()
    val root: ViewGroup get() = activity.requireViewById(R.id.fragmentContainer)
    lateinit var message: Message
    /** Names of the cameras the CES reports offline. */
    val offline = mutableSetOf<String>()
    /** Ids of the recorders the topology names by an address that does not resolve, so the app reaches them over WebRTC. */
    val unreachable = mutableSetOf<String>()
    // Kept across idleUntil calls and released in stop.
    private val surfaces = HostSurfaces()

    /** Launches the dashboard, logs in to the stand-in CES, opens Video Access and sends the topology. */
    fun start(): DashboardActivity {
        // The app opens the page it stored last, which an earlier test may have left; a new install opens the login page.
        UserPreferencesHelper.persistLastRequestedSLPage(NativePageNames.LOGIN_MSG.value, RuntimeEnvironment.getApplication())
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        // A Message bound to the app's context, through which the test sends what React would.
        message = Message(ReactApplicationContext(activity.application))
        // The session opened on the CES server for operator is the one the CESInfo message
        // carries.
        val session = servers.ces.openSession("operator")
        message.reactMessage("""{"type":"CESInfo"}""", TextTools.gson.toJson(CESDetails(session, servers.cesUrl, "operator", config.ces.name, "CesClassic")))
        // The login stores the CES and its WebRTC settings in the background.
        idleUntil(6) { false }
        message.reactMessage("""{"type":"PageTitle"}""", "Video Access")
        // The topology is sent only once the Video Access fragment has its view.
        idleUntil(10) { activity.fragment?.reactPageName == "Video Access" && activity.fragment?.view != null }
        message.reactMessage("""{"type":"topologyMessage"}""", topology())
        return activity
    }

    /**
     * The host takes the surfaces back and the activity goes, and with them the views' and presenter's
     * subscriptions to the shared buses; the grid choice, cameras and recorders the test stored are put back as a
     * new install has them.
     */
    fun stop() {
        // Taken before destroy and still used as the context for the preference resets below.
        val activity = controller.get()
        surfaces.release()
        controller.destroy()
        servers.shutdown()
        UserPreferencesHelper.persistLastOpenedGrid(GridTypeEnum.FIRST.value, activity)
        UserPreferencesHelper.persistSingleVideoCells(emptyArray(), activity)
        UserPreferencesHelper.persistDVRMap(emptyArray(), activity)
        UserPreferencesHelper.persistGlobalDVRs(emptyArray(), activity)
        UserPreferencesHelper.persistGridVideoDisplayDateTime(true, activity)
        UserPreferencesHelper.persistCurrentVideoFitType(VideoFitType.ORIGINAL, activity)
        UserPreferencesHelper.persistDisplayVideoInfo(false, activity)
        // FileProvider keeps the roots of the first files folder it was asked about; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Runs the main looper and the host's surfaces until [done] holds or the time is up; returns [done]. */
    fun idleUntil(seconds: Int, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, and done is checked before each step, so a condition
        // that already holds returns without running the looper.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            // The 100 ms sleep gives the servers' own threads time to make progress between looper
            // runs.
            Thread.sleep(100)
            runMainLooper()
            // After each looper run, views newly shown in the activity's window get their
            // surfaces.
            surfaces.update(activity.window.decorView)
        }
        // done is checked once more, so a condition met in the last step still counts.
        return done()
    }

    // Filters the descendants of view, by default the fragment container, by class.
    fun <T : View> find(type: Class<T>, view: View = root): List<T> = view.descendants().filterIsInstance(type)

    // Only views currently shown count, which is how hidden labels drop out.
    fun texts(view: View = root) = find(TextView::class.java, view).filter { it.isShown }.map { it.text.toString() }

    // Matches any text holding at followed by a time such as 9:05:07 or 14:05:07.
    val frameTime = Regex(".* at \\d\\d?:\\d\\d:\\d\\d .*")

    /** The React side's topology: each recorder as the CES lists it, with its cameras. */
    fun topology(): String = TextTools.gson.toJson(mapOf("recorders" to config.recorders.map { recorder ->
        val port = servers.recorderUrls.getValue(recorder.id).substringAfterLast(':')
        // The reserved .invalid suffix never resolves, so such a recorder cannot be reached by its
        // address.
        val host = if (recorder.id in unreachable) "recorder-${recorder.id}.invalid" else config.host
        mapOf(
            "id" to recorder.id, "connectState" to "ONLINE", "deviceToken" to null,
            "deviceView" to mapOf(
                "deviceId" to recorder.id, "name" to recorder.name, "connectState" to "ONLINE",
                "hostnames" to listOf(host), "ipAddresses" to listOf(host),
                "primaryAddress" to "$host:$port", "registrationAddress" to "$host:$port",
                "userAddressZones" to listOf(mapOf("name" to "loopback", "address" to host, "httpsPort" to port)),
                "timezoneInfo" to mapOf("zoneBias" to recorder.zoneBias, "standardName" to "UTC", "daylightName" to "UTC"),
                "outOfService" to false, "r5" to false
            ),
            "devices" to recorder.cameras.map {
                // A camera whose name is in offline is reported OFFLINE, and the rest ONLINE.
                mapOf("localDVRChannelId" to it.id, "ptzId" to it.ptz, "cameraName" to it.name, "video" to listOf<Any>(),
                    "status" to if (it.name in offline) "OFFLINE" else "ONLINE")
            }
        )
    }))

    /** Taps the grid's cell [index] and waits for the full-screen single video's frame time; returns the view. */
    fun openSingleVideo(index: Int): SingleVideoView {
        find(VideoGridView::class.java)[index].performClick()
        // Waits for the single video's time label to read as a frame time; single() then fails
        // unless exactly one SingleVideoView exists.
        idleUntil(30) { root.findViewById<TextView>(R.id.single_video_time)?.text?.matches(frameTime) == true }
        return find(SingleVideoView::class.java).single()
    }

    /** The grid with frames in each camera's cell. */
    fun liveGrid() {
        // Counts cameras over all recorders, then waits first for that many cells and then for
        // that many frame-time labels.
        val cameras = config.recorders.sumOf { it.cameras.size }
        idleUntil(20) { find(VideoGridView::class.java).size == cameras }
        idleUntil(30) { texts().count { it.matches(frameTime) } == cameras }
    }
}
