/*
 * Tests ArchiverView on its own in a plain FragmentActivity. The watchdog test swaps RxJava's
 * computation scheduler for a TestScheduler, so time moves only when the test advances it. It also
 * runs io and main-thread work inline on the trampoline and records the probes the view posts on
 * VideoGridEventBus. The privacy test fills BaseDecoder's patch map for the device's channel and
 * checks that the patch views and their container follow the picture's scale and offset. @After
 * resets both plugin classes, because their handlers are global and would carry into other tests.
 */
package com.pelriza.searchlight.view.archiver

import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.qadp.legacy.RawPatch
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.video_access.singlevideo.ZoomableSurfaceView
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class ArchiverViewTest {

    /**
     * Built through setup(), so the activity is created, started and resumed; each test gets a new
     * one.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @After
    fun resetSchedulers() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test
    fun connectionWatchdogProbesAStreamWithoutFramesUntilTickNine() {
        // Set before the view is built, so any scheduler the view asks for is already the replaced
        // one.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val view = ArchiverView(activity)
        view.cameraDevice = CameraDevice(channelId = "1", dvr = DVR(id = "7"), webRTCChannelId = 5)
        // Subscribed before observation starts, so no probe is missed. The bus is shared, so only
        // connection checks are kept, and the subscription is disposed at the end.
        val probes = VideoGridEventBus.BUS.filter { it.eventType == VideoGridEventType.CONNECTION_STATE_CHECK }.test()

        view.observeConnectionState()
        // Ticks come at 2 s and then every 5 s: tick 1 at 7 s, tick 9 at 47 s, tick 10 stops.
        clock.advanceTimeBy(2 + 5 * 20L, TimeUnit.SECONDS)

        // 102 s covers far more than ten ticks, so a count of nine shows that the probing stops on
        // its own rather than running out of time.
        assertEquals(9, probes.valueCount())
        // Each probe names the device's WebRTC channel, and names its DVR as the recorder.
        assertEquals(5, probes.values().first().webRTCChannelId)
        assertEquals("7", probes.values().first().recorderId)
        probes.dispose()
    }

    @Test
    fun privacyPatchesFollowTheZoomedAndPannedPicture() {
        val view = ArchiverView(activity)
        activity.setContentView(view)
        // The channel id is the key the patches are looked up under.
        view.cameraDevice = CameraDevice(channelId = "cam-9")
        // From 20% of the height down, a quarter of the height tall.
        BaseDecoder.patchMap["cam-9"] = arrayListOf(RawPatch(1000, 2000, 1000, 2500))
        val container = view.requireViewById<ConstraintLayout>(R.id.patchContainer)
        val surface = view.requireViewById<ZoomableSurfaceView>(R.id.archiverSurfaceView)

        // Patch height follows the picture height passed in: a quarter of 300 is 75, and at scale
        // 2 with height 600 it is 150. The container takes the whole 800 by 600.
        view.scalePrivacyPatch(1f, 400, 300)
        assertEquals(75, container.getChildAt(0).layoutParams.height)
        view.scalePrivacyPatch(2f, 800, 600)
        assertEquals(150, container.getChildAt(0).layoutParams.height)
        assertEquals(800 to 600, container.layoutParams.width to container.layoutParams.height)

        // The picture is moved and the container is given the same offsets. After 100 ms of main
        // looper time the container must sit at them, which keeps the patches over the picture.
        surface.x = -200f
        surface.y = -150f
        view.movePrivacyPatchContainer(-200f, -150f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(-200f to -150f, container.x to container.y)
        // Cleared because the patch map is shared through the class.
        BaseDecoder.patchMap.clear()
    }
}
