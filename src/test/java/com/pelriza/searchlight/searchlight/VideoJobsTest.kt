package com.pelriza.searchlight.searchlight

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.start.HostGLSurfaceView
import com.pelriza.searchlight.start.HostSurfaceView
import com.pelriza.searchlight.start.HostTextureView
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.video_access.grid.GridTypeEnum
import com.pelriza.searchlight.video_access.pager.InnerGridPagerFragment
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.grid.VideoGridView
import org.junit.After
import org.junit.Assert.assertEquals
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
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostSurfaceView.HostSurface::class, HostGLSurfaceView::class])
class VideoJobsTest {

    private val video = VideoStart()

    @After
    fun stop() = video.stop()

    @Test
    fun gridOfLiveCamerasShowsTheStandInsFramesAndSwitchesLayouts() {
        val activity = video.start()
        video.liveGrid()
        assertEquals(listOf("Entrance", "Checkout PTZ"), video.find(VideoGridView::class.java).map { it.cameraDevice?.cameraLabel })
        assertTrue(video.texts().toString(), video.texts().containsAll(listOf("LIVE Entrance", "LIVE Checkout PTZ")))
        assertEquals(video.texts().toString(), 2, video.texts().count { it.matches(video.frameTime) })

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

        video.find(VideoGridView::class.java)[1].performClick()
        video.idleUntil(10) { video.find(SingleVideoView::class.java).isNotEmpty() }
        val single = video.find(SingleVideoView::class.java).single()
        video.idleUntil(30) { root.requireViewById<TextView>(R.id.single_video_time).text.matches(video.frameTime) }
        assertEquals("LIVE Checkout PTZ", root.requireViewById<TextView>(R.id.single_video_camera_label_text_view).text.toString())
        assertTrue(root.requireViewById<TextView>(R.id.single_video_time).text.toString(), root.requireViewById<TextView>(R.id.single_video_time).text.matches(video.frameTime))
        assertTrue(Shadow.extract<HostSurfaceView>(single.surfaceView).frames > 0)

        activity.onBackPressed()
        video.idleUntil(10) { video.find(VideoGridView::class.java).size == 2 }
        assertEquals(2, video.find(VideoGridView::class.java).size)
    }

    @Test
    fun theLabelsSettingHidesTheGridsLabels() {
        val activity = video.start()
        video.liveGrid()

        activity.requireViewById<CompoundButton>(R.id.show_labels).performClick()
        video.idleUntil(10) { video.texts().none { it.matches(video.frameTime) } }
        assertEquals(video.texts().toString(), 0, video.texts().count { it.matches(video.frameTime) })
        assertTrue(video.texts().toString(), video.texts().none { it.startsWith("LIVE ") })
    }
}
