package com.pelriza.searchlight.decode

import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.decode.dewarp.DewarperGLSurfaceView
import com.pelriza.searchlight.searchlight.VideoStart
import com.pelriza.searchlight.start.HostGLSurfaceView
import com.pelriza.searchlight.start.HostSurfaceView
import com.pelriza.searchlight.start.HostTextureView
import com.pelriza.searchlight.start.installHostDecoder
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.grid.VideoGridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import servers.StandInConfig
import java.util.Collections

/**
 * H.264 from the stand-in recorder: a fisheye camera streams Baseline H.264 key frames marked with its mount. The
 * host's AVC decoder decodes nothing: the test keeps what reaches its input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostGLSurfaceView::class])
class H264StreamTest {

    private val video = VideoStart {
        recorders[0].cameras += StandInConfig.Camera(id = "3", name = "Lobby 360", mount = 0,
            encoders = listOf(StandInConfig.Encoder("1", "h264", 7)), recorded = listOf(StandInConfig.Range("now-PT1H", "now")))
    }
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
        video.idleUntil(20) { video.find(VideoGridView::class.java).size == 3 }
        assertTrue(video.texts().toString(), video.idleUntil(30) { input.any { it.isNotEmpty() } })
        val frame = input.first { it.isNotEmpty() }
        // SPS, PPS and the IDR slice of the picture, each after a start code.
        assertEquals(listOf(0x67, 0x68, 0x65), frame.indices.filter { it > 2 && frame[it - 1] == 1.toByte() && frame[it - 2] == 0.toByte() && frame[it - 3] == 0.toByte() }.map { frame[it].toInt() })
    }

    @Test
    fun aFisheyeCameraOpensInTheDewarpingViewWithItsMount() {
        video.start()
        video.idleUntil(20) { video.find(VideoGridView::class.java).size == 3 }
        video.find(VideoGridView::class.java).first { it.cameraDevice?.cameraLabel == "Lobby 360" }.performClick()
        video.idleUntil(30) { video.find(DewarperGLSurfaceView::class.java).any { it.isShown } }
        val single = video.find(SingleVideoView::class.java).single()
        val dewarp = video.find(DewarperGLSurfaceView::class.java, single).single()
        assertTrue(dewarp.isShown)
        assertEquals(DewarperGLSurfaceView.OG_CameraMount.eOGMount_Wall, dewarp.cameraMount)
    }

    @Test
    fun theDewarpingViewKeepsFeedingTheDecoderWhenAFrameGivesNoImage() {
        video.start()
        video.idleUntil(20) { video.find(VideoGridView::class.java).size == 3 }
        video.find(VideoGridView::class.java).first { it.cameraDevice?.cameraLabel == "Lobby 360" }.performClick()
        video.idleUntil(30) { video.find(DewarperGLSurfaceView::class.java).any { it.isShown } }
        // The host's codec gives no output image, and takes the next frame in only once an output buffer is handed back.
        assertTrue(video.idleUntil(10) { input.count { it.isNotEmpty() } > 3 })
    }
}
