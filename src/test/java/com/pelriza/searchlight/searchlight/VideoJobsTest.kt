package com.pelriza.searchlight.searchlight

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.dashboard.DashboardActivity
import com.pelriza.searchlight.native_modules.CESDetails
import com.pelriza.searchlight.native_modules.Message
import com.pelriza.searchlight.start.descendants
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.pager.InnerGridPagerFragment
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.grid.VideoGridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import servers.StandInConfig
import servers.StandIns
import java.io.File

/**
 * The video jobs from the app's start: the test plays the React side (login, page, topology) to
 * the stand-in CES and recorder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class VideoJobsTest {

    private val config = StandInConfig.load(File("stubs/servers/example-config.json"))
    private val servers = StandIns.start(config)

    private lateinit var controller: ActivityController<DashboardActivity>

    /**
     * The activity goes, and with it its presenter's subscriptions to the shared buses; the grid
     * choice, cameras and recorders this test stored are put back as a new install has them.
     */
    @After
    fun stop() {
        val activity = controller.get()
        controller.destroy()
        servers.shutdown()
        UserPreferencesHelper.persistLastOpenedGrid(GridTypeEnum.FIRST.value, activity)
        UserPreferencesHelper.persistSingleVideoCells(emptyArray(), activity)
        UserPreferencesHelper.persistDVRMap(emptyArray(), activity)
        UserPreferencesHelper.persistGlobalDVRs(emptyArray(), activity)
        UserPreferencesHelper.persistGridVideoDisplayDateTime(true, activity)
    }

    private fun idleUntil(seconds: Int, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return done()
    }

    private fun <T : View> find(view: View, type: Class<T>): List<T> = view.descendants().filterIsInstance(type)

    /** The React side's topology: each recorder as the CES lists it, with its cameras. */
    private fun topology(): String = TextTools.gson.toJson(mapOf("recorders" to config.recorders.map { recorder ->
        val port = servers.recorderUrls.getValue(recorder.id).substringAfterLast(':')
        mapOf(
            "id" to recorder.id, "connectState" to "ONLINE", "deviceToken" to null,
            "deviceView" to mapOf(
                "deviceId" to recorder.id, "name" to recorder.name, "connectState" to "ONLINE",
                "hostnames" to listOf(config.host), "ipAddresses" to listOf(config.host),
                "primaryAddress" to "${config.host}:$port", "registrationAddress" to "${config.host}:$port",
                "userAddressZones" to listOf(mapOf("name" to "loopback", "address" to config.host, "httpsPort" to port)),
                "timezoneInfo" to mapOf("zoneBias" to recorder.zoneBias, "standardName" to "UTC", "daylightName" to "UTC"),
                "outOfService" to false, "r5" to false
            ),
            "devices" to recorder.cameras.map {
                mapOf("localDVRChannelId" to it.id, "ptzId" to it.ptz, "cameraName" to it.name, "video" to listOf<Any>(), "status" to "ONLINE")
            }
        )
    }))

    private fun start(): DashboardActivity {
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = controller.get()
        val message = Message(ReactApplicationContext(activity.application))
        val session = servers.ces.openSession("operator")
        message.reactMessage("""{"type":"CESInfo"}""", TextTools.gson.toJson(CESDetails(session, servers.cesUrl, "operator", config.ces.name, "CesClassic")))
        // The login stores the CES and its WebRTC settings in the background.
        idleUntil(6) { false }
        message.reactMessage("""{"type":"NavigateToPage"}""", "Video Access")
        idleUntil(10) { activity.fragment?.reactPageName == "Video Access" && activity.fragment?.view != null }
        message.reactMessage("""{"type":"topologyMessage"}""", topology())
        return activity
    }

    private fun texts(root: View) = find(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    private val frameTime = Regex(".* at \\d\\d?:\\d\\d:\\d\\d .*")

    /** The grid with frames in both cells; the host makes each cell's texture available, as the compositor does. */
    private fun liveGrid(activity: DashboardActivity, root: ViewGroup) {
        idleUntil(20) { find(root, VideoGridView::class.java).size == 2 }
        find(root, VideoGridView::class.java).forEach {
            it.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        }
        idleUntil(30) { texts(root).count { it.matches(frameTime) } == 2 }
    }

    @Test
    fun gridOfLiveCamerasShowsTheStandInsFramesAndSwitchesLayouts() {
        val activity = start()
        val root = activity.requireViewById<ViewGroup>(R.id.fragmentContainer)
        liveGrid(activity, root)
        assertEquals(listOf("Entrance", "Checkout PTZ"), find(root, VideoGridView::class.java).map { it.cameraDevice?.cameraLabel })
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("LIVE Entrance", "LIVE Checkout PTZ")))
        assertEquals(texts(root).toString(), 2, texts(root).count { it.matches(frameTime) })

        activity.requireViewById<View>(R.id.secondGrid).performClick()
        idleUntil(10) { (activity.fragment?.gridFragment as? InnerGridPagerFragment)?.type == GridTypeEnum.SECOND }
        assertEquals(GridTypeEnum.SECOND, (activity.fragment?.gridFragment as InnerGridPagerFragment).type)
        assertEquals(GridTypeEnum.SECOND, UserPreferencesHelper.retrieveLastOpenedGrid(activity))
    }

    @Test
    fun tappedCellOpensItsCameraFullScreenLiveAndBackReturnsToTheGrid() {
        val activity = start()
        val root = activity.requireViewById<ViewGroup>(R.id.fragmentContainer)
        liveGrid(activity, root)

        find(root, VideoGridView::class.java)[1].performClick()
        idleUntil(10) { find(root, SingleVideoView::class.java).isNotEmpty() }
        val single = find(root, SingleVideoView::class.java).single()
        // The host's part: the picture's surface is created.
        shadowOf(single.surfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(single.surfaceView.holder) }
        idleUntil(30) { root.requireViewById<TextView>(R.id.single_video_time).text.matches(frameTime) }
        assertEquals("LIVE Checkout PTZ", root.requireViewById<TextView>(R.id.single_video_camera_label_text_view).text.toString())
        assertTrue(root.requireViewById<TextView>(R.id.single_video_time).text.toString(), root.requireViewById<TextView>(R.id.single_video_time).text.matches(frameTime))

        activity.onBackPressed()
        idleUntil(10) { find(root, VideoGridView::class.java).size == 2 }
        assertEquals(2, find(root, VideoGridView::class.java).size)
    }

    @Test
    fun theLabelsSettingHidesTheGridsLabels() {
        val activity = start()
        val root = activity.requireViewById<ViewGroup>(R.id.fragmentContainer)
        liveGrid(activity, root)

        activity.requireViewById<CompoundButton>(R.id.show_labels).performClick()
        idleUntil(10) { texts(root).none { it.matches(frameTime) } }
        assertEquals(texts(root).toString(), 0, texts(root).count { it.matches(frameTime) })
        assertTrue(texts(root).toString(), texts(root).none { it.startsWith("LIVE ") })
    }
}
