/*
 * Runs live-video jobs end to end in Robolectric on VideoStart. It covers the grid of the
 * configured cameras, opening one full screen, the label, fit type, video info and quality
 * settings, a camera reported offline, and a recorder reached only over WebRTC. Each test calls
 * video.start, often followed by liveGrid, then acts through views and waits with idleUntil. It
 * checks the texts shown, the preferences stored and what the servers recorded. Changes to offline
 * or unreachable must be made before start, because start sends the topology built from them.
 */
package com.pelriza.searchlight.searchlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.signalledMethods
import com.pelriza.searchlight.start.HostGLSurfaceView
import com.pelriza.searchlight.start.HostSurfaceView
import com.pelriza.searchlight.start.HostTextureView
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.enums.VideoFitType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.pager.InnerGridPagerFragment
import com.pelriza.searchlight.view.grid.VideoGridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * The video jobs from the app's start: the test plays the React side (login, page, topology) to
 * the stand-in CES and recorder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostGLSurfaceView::class])
class VideoJobsTest {

    private val video = VideoStart()

    @After
    fun stop() = video.stop()

    @Test
    fun gridOfLiveCamerasShowsTheStandInsFramesAndSwitchesLayouts() {
        val activity = video.start()
        video.liveGrid()
        // Asserts the cells' camera labels in order and the LIVE label each cell shows.
        assertEquals(listOf("Entrance", "Checkout PTZ"), video.find(VideoGridView::class.java).map { it.cameraDevice?.cameraLabel })
        assertTrue(video.texts().toString(), video.texts().containsAll(listOf("LIVE Entrance", "LIVE Checkout PTZ")))
        // Two frame-time texts, one per cell, show that both cells have received frames.
        assertEquals(video.texts().toString(), 2, video.texts().count { it.matches(video.frameTime) })

        // The layout switch is also stored as the last opened grid, which stop resets to FIRST.
        activity.requireViewById<View>(R.id.secondGrid).performClick()
        video.idleUntil(10) { (activity.fragment?.gridFragment as? InnerGridPagerFragment)?.type == GridTypeEnum.SECOND }
        assertEquals(GridTypeEnum.SECOND, (activity.fragment?.gridFragment as InnerGridPagerFragment).type)
        assertEquals(GridTypeEnum.SECOND, UserPreferencesHelper.retrieveLastOpenedGrid(activity))
    }

    @Test
    fun tappedCellOpensItsCameraFullScreenLiveAndBackReturnsToTheGrid() {
        val activity = video.start()
        val root = video.root
        video.liveGrid()

        // Index 1 is the second cell, Checkout PTZ.
        val single = video.openSingleVideo(1)
        assertEquals("LIVE Checkout PTZ", root.requireViewById<TextView>(R.id.single_video_camera_label_text_view).text.toString())
        assertTrue(root.requireViewById<TextView>(R.id.single_video_time).text.toString(), root.requireViewById<TextView>(R.id.single_video_time).text.matches(video.frameTime))
        // A positive frames count on the surface view's shadow shows the single video drew to its
        // surface.
        assertTrue(Shadow.extract<HostSurfaceView>(single.surfaceView).frames > 0)

        // Going back leaves the single video, and the grid's cells are shown again.
        activity.onBackPressed()
        val cells = { video.find(VideoGridView::class.java).filter { it.isShown } }
        // Each cell's date-time label is found from the cell's grandparent view.
        val times = { cells().map { (it.parent.parent as View).requireViewById<TextView>(R.id.video_grid_view_date_time_label).text.toString() } }
        video.idleUntil(10) { cells().size == 2 }
        // back holds the labels first seen after returning. streaming needs every label to change
        // and still read as a frame time, so frames must keep arriving.
        val back = times()
        val streaming = { times().size == 2 && times().zip(back).all { (now, then) -> now.matches(video.frameTime) && now != then } }
        assertTrue("$back, then ${times()}", video.idleUntil(20, streaming))
    }

    @Test
    fun theLabelsSettingHidesTheGridsLabels() {
        val activity = video.start()
        video.liveGrid()

        activity.requireViewById<CompoundButton>(R.id.show_labels).performClick()
        // texts keeps only shown views, so labels hidden by the setting drop out of the list.
        video.idleUntil(10) { video.texts().none { it.matches(video.frameTime) } }
        assertEquals(video.texts().toString(), 0, video.texts().count { it.matches(video.frameTime) })
        assertTrue(video.texts().toString(), video.texts().none { it.startsWith("LIVE ") })
    }

    @Test
    fun theFitTypeSettingChangesHowTheGridDrawsThePictures() {
        val activity = video.start()
        video.liveGrid()
        // The same texture view is drawn before and after the change, so the comparison is of
        // pixels.
        val cell = video.find(VideoGridView::class.java).first().textureView
        val original = picture(cell)

        // The spinner position is the enum ordinal, so the item order must match VideoFitType's.
        activity.requireViewById<Spinner>(R.id.stream_fit_type).setSelection(VideoFitType.STRETCHED.ordinal)
        // Five seconds of looper work let the new fit type be applied and the cell redrawn.
        video.idleUntil(5) { false }
        val stretched = picture(cell)
        assertFalse(original.sameAs(stretched))
        assertEquals(VideoFitType.STRETCHED, UserPreferencesHelper.retrieveCurrentVideoFitTypeSimple(activity))
    }

    @Test
    fun theQualityAndVideoInfoSettingsApplyToTheSingleVideo() {
        val activity = video.start()
        video.liveGrid()
        // Kept so this channel's stream quality can be put back at the end.
        val entrance = video.find(VideoGridView::class.java)[0].cameraDevice!!.channelId
        video.openSingleVideo(0)
        val info = listOf(R.id.single_video_fps, R.id.single_video_bitrate, R.id.single_video_codec_type).map { video.root.requireViewById<View>(it) }
        // toggled is the opposite of what the info views show now, so the test does not depend on
        // the stored setting.
        val toggled = if (info[0].visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        activity.requireViewById<CompoundButton>(R.id.show_video_info).performClick()
        video.idleUntil(10) { info.all { it.visibility == toggled } }
        assertEquals(listOf(toggled, toggled, toggled), info.map { it.visibility })

        // streamSources is the recorder's live list of requested streams, so its growth after the
        // quality change shows a new stream was opened.
        val sources = video.servers.recorder("1001").streamSources
        val opened = sources.size
        activity.requireViewById<Spinner>(R.id.stream_quality).setSelection(StreamQuality.LOW.ordinal)
        video.idleUntil(30) { sources.size > opened }
        assertEquals(StreamQuality.LOW, activity.fragment?.getCurrentStreamQuality())
        // The newest source must differ from the last one opened before the switch.
        assertNotEquals(sources[opened - 1], sources.last())
        // Quality is stored per channel and stop does not reset it, so it is put back to HIGH
        // here.
        UserPreferencesHelper.persistCurrentStreamQuality(StreamQuality.HIGH, entrance, activity)
    }

    @Test
    fun aCameraTheCesReportsOfflineShowsCameraUnavailable() {
        // Set before start, which builds the topology from offline.
        video.offline += "Entrance"
        video.start()
        video.idleUntil(30) { "Camera unavailable" in video.texts() && video.texts().any { it.matches(video.frameTime) } }
        // Within the Entrance cell, the only text mentioning unavailable is Camera unavailable.
        assertEquals(listOf("Camera unavailable"), video.find(VideoGridView::class.java).first { it.cameraDevice?.cameraLabel == "Entrance" }.let { video.texts(it) }.filter { "unavailable" in it })
        // Only the online camera shows a frame time.
        assertEquals(1, video.texts().count { it.matches(video.frameTime) })
    }

    @Test
    fun aRecorderReachedOnlyOverWebRtcStreamsThereAndIsReconnectedWhenItDropsTheLink() {
        // The topology names recorder 1001 by a host that does not resolve, so the app can reach
        // it only over WebRTC.
        video.unreachable += "1001"
        video.start()
        video.liveGrid()
        assertEquals(video.texts().toString(), 2, video.texts().count { it.matches(video.frameTime) })
        val recorder = video.servers.recorder("1001")
        // opened counts the sources before the drop, and the wait below needs at least two more
        // after it.
        val opened = recorder.streamSources.size
        // These are the cells before the drop; none of them may remain afterwards, so the grid
        // must have been rebuilt.
        val cells = video.find(VideoGridView::class.java)

        recorder.dropDataChannel()
        video.idleUntil(60) { recorder.streamSources.size >= opened + 2 && video.find(VideoGridView::class.java).none { it in cells } &&
            video.texts().count { it.matches(video.frameTime) } == 2 }
        assertTrue(recorder.streamSources.toString(), recorder.streamSources.size >= opened + 2)
        assertEquals(video.texts().toString(), 2, video.texts().count { it.matches(video.frameTime) })
        // Two CreateConnection calls among those the servers were signalled: the first connection
        // and the reconnect.
        assertEquals(2, signalledMethods(video.servers).count { it == "WebRTC.CreateConnection" })
    }

    /** What the view shows, drawn as the window draws it. */
    private fun picture(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
