/*
 * Drives ConnectionHelper against recorder 1001 started by StandIns. One test requests an archive
 * stream for a time with no recording and waits for the coverage error on VideoGridEventBus. The
 * other streams live frames into DecodingHelperAsynchronous and checks the privacy patch drawn on
 * a decoded frame. The init block stores the CES, the recorder session and its certificate before
 * any request is made.
 */
package com.pelriza.searchlight.connection

import android.graphics.Bitmap
import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.decode.DecodingHelperAsynchronous
import com.pelriza.searchlight.decode.patch.addPatchesToBitmap
import com.pelriza.searchlight.decode.patch.calculatePatch
import com.pelriza.searchlight.dvr
import com.pelriza.searchlight.enums.StreamQuality
import com.pelriza.searchlight.exampleConfig
import com.pelriza.searchlight.idleUntil
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.selectCes
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import com.pelriza.searchlight.webservice.WebserviceBuilder
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.StandInConfig
import servers.StandIns

// The Rx stack (ConnectionHelper, DeviceService over the ksoap stand-in, BaseDecoder) against the
// stand-in recorder 1001, with a recorder session and its certificate taken as the app takes them.
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectionHelperStreamingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val running = StandIns.start(exampleConfig().apply {
        // Left and top margins 25 %, right margin 10 %, height 50 %.
        recorders[0].cameras[1].privacy = listOf(StandInConfig.Patch(2500, 2500, 1000, 5000))
    })
    /**
     * Channel 2 is the camera given the privacy patch above, and its DVR points at recorder 1001's
     * host and port.
     */
    private val camera = CameraDevice(channelId = "2", cameraLabel = "Checkout PTZ", dvr = dvr(running, "1001"))

    init {
        selectCes(context, running, "operator")
        UserPreferencesHelper.persistVideoSessionID(running.recorder("1001").openSession("operator"), "1001", context)
        // Uses the DVR's address and port; the !! holds because dvr() always builds a DVR.
        WebserviceBuilder.fetchEndpointsCertificate(camera.dvr!!.address, camera.dvr!!.port, context = context)
    }

    /**
     * Shuts down the servers started for this instance, so each test gets its own.
     */
    @After
    fun stop() = running.shutdown()

    @Test
    fun noRecordCoverageRaisesItsError() {
        val events = CopyOnWriteArrayList<VideoGridEventType>()
        VideoGridEventBus.BUS.subscribe { events += it.eventType }
        // Ninety minutes back, a time the recorder has no recording for, as the expected error
        // shows.
        val unrecorded = Date(System.currentTimeMillis() - 90 * 60_000)
        ConnectionHelper(context, PublishSubject.create()).getArchiveStream(FrameRequestType.all, StreamQuality.MEDIUM,
            unrecorded, camera, 1).subscribeOn(Schedulers.io()).subscribe()
        // The subscription runs on the io scheduler; waiting on the list keeps the main looper
        // moving so events can arrive.
        idleUntil("the coverage error") { VideoGridEventType.GET_RECORD_COVERAGE_ERROR in events }
    }

    @Test
    fun privacyPatchesFromTheFramesAreDrawnInPlace() {
        val frameRelay = PublishSubject.create<ByteArray>()
        val decoded = CopyOnWriteArrayList<Bitmap>()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The proxy acts as the view: it keeps a Bitmap from onDecodedFrame only when the third
        // argument is true, answers context with the activity, and returns false for Boolean
        // methods and null for everything else.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoGridViewContract::class.java)) { _, method, args ->
            if (method.name == "onDecodedFrame" && args[2] == true) (args[0] as? Bitmap)?.let { decoded += it }
            if (method.name == "context") activity else if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as VideoGridViewContract
        // The decoder subscribes to frameRelay before the live stream starts publishing into it,
        // so no frame is missed by the non-replaying PublishSubject.
        DecodingHelperAsynchronous(frameRelay, null, null, null, "2", view, cameraDevice = camera, skipAudio = true,
            isOnCamSupported = false).subscribe()
        ConnectionHelper(context, frameRelay).getLiveStream(quality = StreamQuality.HIGH, cameraDevice = camera)
            .subscribeOn(Schedulers.io()).subscribe()
        idleUntil("a masked frame") { decoded.isNotEmpty() }

        // A mutable ARGB_8888 copy, so the patch can be painted onto it.
        val bitmap = decoded[0].copy(Bitmap.Config.ARGB_8888, true)
        val patch = calculatePatch(bitmap.width, bitmap.height, BaseDecoder.patchMap.getValue("2")[0])
        // For a 320 x 240 frame: left 25 % is 80, top 25 % is 60, right margin 10 % is 32, width
        // 320 - 80 - 32 = 208 and height 50 % of 240 = 120.
        assertEquals(listOf(80, 60, 208, 120, 32), listOf(patch.left, patch.top, patch.patchWidth, patch.patchHeight, patch.rightMargin))
        // Pixel (280, 170) lies inside the patch, x 80 to 287 and y 60 to 179, and is read before
        // painting.
        val inside = bitmap.getPixel(280, 170)
        addPatchesToBitmap(bitmap, "2", context, true)
        assertNotEquals(Color.BLACK, inside)
        assertEquals(Color.BLACK, bitmap.getPixel(280, 170))
    }
}
