/*
 * Drives the coroutine recorder stack end to end against servers started by StandIns with
 * exampleConfig, for recorder 1001. Each case selects the CES user through selectCes, gets a
 * recorder connection from GetRecorderConnectionUseCase, and waits with idleUntil for its
 * stateFlow to reach Opened. A camera connection taken from it is then started, and its Opened
 * value is the flow of raw frames. The cases cover the session and logout, camera details, JPEG
 * decoding, archive speed changes and the WebRTC fallback, and the servers are shut down after
 * each one.
 */
package com.pelriza.searchlight.datasource.data.ces

import android.graphics.Bitmap
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.data.recorder.common.RecorderRepositoryImpl
import com.pelriza.searchlight.decode.DecodingHelperAsynchronous
import com.pelriza.searchlight.domain.model.CameraConnection
import com.pelriza.searchlight.domain.model.CameraDetails.VideoDetails
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.domain.model.StreamQuality.HIGH
import com.pelriza.searchlight.domain.model.StreamQuality.LOW
import com.pelriza.searchlight.domain.model.StreamQuality.MEDIUM
import com.pelriza.searchlight.domain.usecase.GetRecorderConnectionUseCase
import com.pelriza.searchlight.dvr
import com.pelriza.searchlight.exampleConfig
import com.pelriza.searchlight.featureflag.FeatureFlagImpl
import com.pelriza.searchlight.idleUntil
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.model.video.toDomain
import com.pelriza.searchlight.qadp.QadpFrame
import com.pelriza.searchlight.qadp.parseQadpFrame
import com.pelriza.searchlight.selectCes
import com.pelriza.searchlight.signalledMethods
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.util.bytestream.ArrayByteStream
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.StandIns

// The newer coroutine stack (CesRepositoryImpl, RecorderConnectionImpl, CameraConnectionImpl)
// against the stand-in CES and recorder 1001. MNApplication: the preferences it reads go through it.
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecorderStreamingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every case, so each case starts its own servers and stop
     * shuts them down.
     */
    private val running = StandIns.start(exampleConfig())
    /**
     * The recorder 1001 entry from those servers, converted to the domain Recorder.
     */
    private val recorder = dvr(running, "1001").toDomain()

    @After
    fun stop() = running.shutdown()

    @Test
    fun recorderSessionComesFromTheCesTokenAndEndsInLogout() {
        selectCes(context, running, "operator")
        val connection = GetRecorderConnectionUseCase(CesRepositoryImpl(context))(recorder)
        // The connection opens while its stateFlow is being collected; cancelling this collection
        // later is what should close it and log out.
        val observing = connection.stateFlow.launchIn(MainScope())
        idleUntil("the session") { connection.stateFlow.value is ConnectionState.Opened }
        // The session id the connection stored in preferences while it was opening.
        val session = UserPreferencesHelper.retrieveVideoSessionID(context, "1001")

        observing.cancel()
        idleUntil("the logout") { connection.stateFlow.value == ConnectionState.Closed }
        assertTrue(session!!.isNotEmpty())
        // Cleared only once the recorder took the logout with that session's cookie.
        assertEquals("", UserPreferencesHelper.retrieveVideoSessionID(context, "1001"))
    }

    @Test
    fun channelDetailsAndSectorsGiveTheStreamQualities() {
        selectCes(context, running, "operator")
        val ces = CesRepositoryImpl(context)
        // The single CesRepositoryImpl is passed for all five CES-side dependencies.
        val repository = RecorderRepositoryImpl(context, MainScope(), false, ces, ces, ces, ces, ces, FeatureFlagImpl(context))
        val details = runBlocking {
            // Authenticates with the token from the CES before requesting the details of camera 2.
            repository.authenticate(recorder, ces.getRecorderAuthToken(recorder).success!!)
            repository.getCameraDetails(recorder, "2").success!!
        }
        // Expects one live encoder with all three qualities and two archive sectors, each listing
        // only the qualities it covers, in the order received.
        assertEquals(listOf(VideoDetails.Live("1", setOf(HIGH, MEDIUM, LOW), "jpeg"),
            VideoDetails.Archive("20", setOf(HIGH, MEDIUM), "High"), VideoDetails.Archive("21", setOf(MEDIUM, LOW), "Low")),
            details.videoDetails)
    }

    @Test
    fun liveFramesArriveOverWssAndJpegFramesDecodeToBitmaps() {
        val frames = frames(openCamera(StreamPosition.Live, 1))
        // Relays frames from the coroutine frame flow into the Rx-based decoder.
        val frameRelay = PublishSubject.create<ByteArray>()
        val bitmaps = CopyOnWriteArrayList<Bitmap>()
        // Audio is skipped, and the proxy view collects every decoded bitmap; subscribe starts the
        // decoding.
        DecodingHelperAsynchronous(frameRelay, null, null, null, "1", view { bitmaps += it }, skipAudio = true,
            isOnCamSupported = false).subscribe()
        frames.onEach { frameRelay.onNext(it) }.launchIn(MainScope())
        idleUntil("a decoded frame") { bitmaps.isNotEmpty() }
        // The first decoded frame must be 320 by 240.
        assertEquals(listOf(320, 240), bitmaps[0].let { listOf(it.width, it.height) })
    }

    @Test
    fun archiveStreamChangesSpeedInPlace() {
        // Archive position one hour before now.
        val start = StreamPosition.Archive(Date(System.currentTimeMillis() - 3_600_000))
        val camera = openCamera(start, 1)
        val texts = CopyOnWriteArrayList<String>()
        // Keeps only text frames; their text ends with the playback rate, for example " x4".
        frames(camera).onEach { (ArrayByteStream(it).parseQadpFrame() as? QadpFrame.Media.Text)?.let { text -> texts += text.text } }
            .launchIn(MainScope())

        // The frames of the stream first opened show the new speed: modified, not reopened.
        camera.start(start, HIGH, 4)
        idleUntil("a frame at the new speed") { texts.any { it.endsWith(" x4") } }
        // The camera is still Opened after the rate change.
        assertTrue(camera.stateFlow.value is ConnectionState.Opened)
    }

    @Test
    fun unreachableRecorderIsReachedOverWebRtcSignallingAndTheDataChannel() {
        // No direct address resolves, so the connection falls back to WebRTC through the CES.
        val recorder = DVR("1001", setOf("recorder-1001.invalid" to 443), zoneBias = 0).toDomain()
        // openCamera waits for Opened just as it does on the direct path, so the fallback is
        // invisible to the caller.
        val camera = openCamera(StreamPosition.Live, 1, recorder)
        val frames = CopyOnWriteArrayList<ByteArray>()
        frames(camera).onEach { frames += it }.launchIn(MainScope())
        idleUntil("a frame over the data channel") { frames.isNotEmpty() }

        // The signalling methods recorded by the servers, with blanks dropped and each listed
        // once, must show a connection created and then signalled.
        assertEquals(listOf("WebRTC.CreateConnection", "WebRTC.SignalConnection"), signalledMethods(running).filter { it.isNotEmpty() }.distinct())
    }

    /** Opens a stream of camera 1 through the recorder connection. */
    private fun openCamera(position: StreamPosition, rate: Int, recorder: Recorder = this.recorder): CameraConnection {
        // Opens a new recorder connection and collects it in a MainScope job that is never
        // cancelled, so the connection stays up after this helper returns.
        selectCes(context, running, "operator")
        val connection = GetRecorderConnectionUseCase(CesRepositoryImpl(context))(recorder)
        connection.stateFlow.launchIn(MainScope())
        idleUntil("the session") { connection.stateFlow.value is ConnectionState.Opened }
        // Takes the connection for camera 1 and starts it at the given position with HIGH quality
        // and the given rate.
        val camera = connection.getCameraConnection("1").success!!
        camera.start(position, HIGH, rate)
        idleUntil("the stream") { camera.stateFlow.value is ConnectionState.Opened }
        return camera
    }

    /**
     * Valid only once the camera is Opened; the cast assumes Opened carries the frame flow, and
     * any other state throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun frames(camera: CameraConnection) = (camera.stateFlow.value as ConnectionState.Opened<Flow<ByteArray>>).value

    /** The view side of a decoder: decoded bitmaps go to [onBitmap]. */
    private fun view(onBitmap: (Bitmap) -> Unit) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(VideoGridViewContract::class.java)) { _, method, args ->
        when (method.name) {
            "onDecodedFrame" -> (args[0] as? Bitmap)?.let(onBitmap)
            "context" -> context
        }
        // Boolean methods answer false, because a proxy may not return null for a primitive
        // result; all other methods answer null.
        if (method.returnType == Boolean::class.javaPrimitiveType) false else null
    } as VideoGridViewContract
}
