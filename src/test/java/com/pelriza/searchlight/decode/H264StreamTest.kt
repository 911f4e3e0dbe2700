/*
 * Runs the app's video grid against a recorder configured with an extra fisheye camera and checks
 * three steps of the video path. These are the H.264 that reaches a decoder installed in place of
 * the platform's AVC codec, the switch to the dewarping view for that camera, and the NV12 to
 * planar chroma conversion in DecodingHelperAsynchronous. The decoder hook is installed in init,
 * before any test starts the app, and appends each input buffer to input. stop() stops the app and
 * clears the registered codecs, so the next test starts with none.
 */
package com.pelriza.searchlight.decode

import android.graphics.ImageFormat
import android.media.Image
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.searchlight.VideoStart
import com.pelriza.searchlight.start.HostGLSurfaceView
import com.pelriza.searchlight.start.HostSurfaceView
import com.pelriza.searchlight.start.HostTextureView
import com.pelriza.searchlight.start.installHostDecoder
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.grid.VideoGridView
import com.pelriza.searchlight.view.grid.VideoGridViewContract
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import servers.StandInConfig
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Collections

/**
 * H.264 from the stand-in recorder: a fisheye camera streams Baseline H.264 key frames marked with its mount. The
 * host's AVC decoder decodes nothing: the test keeps what reaches its input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostGLSurfaceView::class])
class H264StreamTest {

    /**
     * Adds camera 3 with mount 0 and one h264 encoder, recorded over the last hour; the dewarping
     * test expects mount 0 to show as the wall mount.
     */
    private val video = VideoStart {
        recorders[0].cameras += StandInConfig.Camera(id = "3", name = "Lobby 360", mount = 0,
            encoders = listOf(StandInConfig.Encoder("1", "h264", 7)), recorded = listOf(StandInConfig.Range("now-PT1H", "now")))
    }
    /**
     * Filled from the decoder side while the test thread reads it, hence the synchronized list.
     */
    private val input = Collections.synchronizedList(mutableListOf<ByteArray>())

    init {
        installHostDecoder { input += it }
    }

    @After
    fun stop() {
        video.stop()
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun theGridsH264CellFeedsTheStandInsKeyFramesToTheDecoder() {
        video.start()
        // Waits until three grid cells exist before looking for decoder input.
        video.idleUntil(20) { video.find(VideoGridView::class.java).size == 3 }
        // On failure the message lists the texts on screen.
        assertTrue(video.texts().toString(), video.idleUntil(30) { input.any { it.isNotEmpty() } })
        val frame = input.first { it.isNotEmpty() }
        // SPS, PPS and the IDR slice of the picture, each after a start code.
        assertEquals(listOf(0x67, 0x68, 0x65), frame.indices.filter { it > 2 && frame[it - 1] == 1.toByte() && frame[it - 2] == 0.toByte() && frame[it - 3] == 0.toByte() }.map { frame[it].toInt() })
    }

    @Test
    fun aFisheyeCameraOpensInTheDewarpingViewWithItsMount() {
        video.start()
        video.idleUntil(20) { video.find(VideoGridView::class.java).size == 3 }
        // Opens the fisheye camera by clicking the cell whose camera label is Lobby 360.
        video.find(VideoGridView::class.java).first { it.cameraDevice?.cameraLabel == "Lobby 360" }.performClick()
        video.idleUntil(30) { video.find(DewarperGLSurfaceView::class.java).any { it.isShown } }
        val single = video.find(SingleVideoView::class.java).single()
        // Searched inside the single view only, so a dewarping view elsewhere cannot satisfy it.
        val dewarp = video.find(DewarperGLSurfaceView::class.java, single).single()
        assertTrue(dewarp.isShown)
        assertEquals(DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall, dewarp.cameraMount)
        // The host's codec gives no output image, and takes the next frame in only once an output buffer is handed back.
        assertTrue(video.idleUntil(10) { input.count { it.isNotEmpty() } > 3 })
    }

    @Test
    fun aSemiPlanarPictureReachesTheDewarpingViewAsPlanarChroma() {
        // Started only so that stop() has an app to stop.
        video.start()
        val chroma = mutableListOf<ByteBuffer>()
        // The proxy stands in for the grid view: renderImage records its second and third
        // arguments, context returns the activity, methods returning boolean give false, and
        // everything else gives null.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoGridViewContract::class.java)) { _, method, args ->
            if (method.name == "renderImage") chroma += listOf(args[1] as ByteBuffer, args[2] as ByteBuffer)
            if (method.name == "context") video.activity else if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as VideoGridViewContract
        // Built with null collaborators and camera 3; only the YUV conversion below is exercised.
        val decoder = DecodingHelperAsynchronous(PublishSubject.create(), null, null, null, "3", view, skipAudio = true,
            isOnCamSupported = true)
        // A 4x2 NV12 picture: its two U and two V samples interleaved, each chroma plane 4 bytes long.
        decoder.prepareAndRenderYUV420SemiPlanar(nv12(4, 2, ByteArray(8), byteArrayOf(1, 2, 3, 4), byteArrayOf(2, 3, 4, 0)), view) {}
        // The U plane 1, 2, 3, 4 read with pixel stride 2 gives 1 and 3; the V plane 2, 3, 4, 0
        // gives 2 and 4.
        assertEquals(listOf<Byte>(1, 3), chroma[0].array().take(2))
        assertEquals(listOf<Byte>(2, 4), chroma[1].array().take(2))
    }

    /**
     * Reports YUV_420_888 with a Y plane of pixel stride 1 and U and V planes of pixel stride 2,
     * all with row stride equal to width.
     */
    private fun nv12(width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray) = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane(y, width, 1), plane(u, width, 2), plane(v, width, 2))
        override fun close() {}
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        // Each call wraps the same array afresh, so every read starts at position 0.
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }
}
