/*
 * Pins small rules the streaming code depends on, each against real classes under Robolectric.
 * With only a Device server stored, CesRepositoryImpl returns an empty token. A
 * CameraStreamRepositoryImpl opened twice while its first path request is still pending issues a
 * second request with the new rate. The request helpers name their own SOAP action, and an empty
 * CMPResponseBody measures zero. extractMediaSessionId reads the id from a Set-Cookie header.
 */
package com.pelriza.searchlight.data.recorder.common

import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.connection.webrtc.CMPResponseBody
import com.pelriza.searchlight.connection.webrtc.WebRTCRequestTemplates
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.datasource.data.ces.CesRepositoryImpl
import com.pelriza.searchlight.domain.data.CameraStreamRepository
import com.pelriza.searchlight.domain.data.RecorderRepository
import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderId
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.model.user.Server
import com.pelriza.searchlight.util.result.TfResult
import com.pelriza.searchlight.webservice.soap.ServerService
import java.util.Date
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.headersOf
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Response

// Rules the streaming jobs rest on. MNApplication: CesRepositoryImpl reads preferences through it.
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class StreamingRulesTest {
    /**
     * Recorder with id 1001 and empty values elsewhere, shared by the token and stream cases.
     */
    private val recorder = Recorder(RecorderId("1001"), setOf(), Duration.ZERO, "")

    @Test
    fun aDeviceServerAsksTheCesForNoToken() {
        val context = RuntimeEnvironment.getApplication()
        // Empties the server table first, so the token lookup sees only the one server inserted
        // next.
        SLDatabase.getDatabase(context).serverDao().run {
            deleteALl()
            insertServer(Server("Device", "recorder.invalid", 443, true, true, null, false, "Device"))
        }
        // The call succeeds with no token text rather than returning a failure.
        assertEquals("", runBlocking { CesRepositoryImpl(context).getRecorderAuthToken(recorder) }.success)
    }

    @Test
    fun aStreamReopenedWhileOpeningAsksForTheNewRate() {
        // Records the rate of every path request, in call order.
        val rates = mutableListOf<Int>()
        val repository = object : RecorderRepository {
            override suspend fun getCameraStreamPath(recorder: Recorder, cameraId: String, videoDetails: CameraDetails.VideoDetails,
                audioDetails: CameraDetails.AudioDetails, streamPosition: StreamPosition, playbackRate: Int
            ): TfResult<String, ConnectionError> {
                rates += playbackRate
                // Awaiting a CompletableDeferred that is never completed keeps the first open
                // suspended, so the second open arrives while the first is still opening.
                return CompletableDeferred<TfResult<String, ConnectionError>>().await()
            }
            override suspend fun authenticate(recorder: Recorder, token: String) = TODO()
            override suspend fun logout(recorder: Recorder) = TODO()
            override suspend fun getCameraDetails(recorder: Recorder, cameraId: String) = TODO()
            override fun createCameraStreamRepository(recorder: Recorder, cameraId: String) = TODO()
            override suspend fun modifyCameraStream(recorder: Recorder, playbackRate: Int,
                cameraStreamRepository: CameraStreamRepository) = TODO()
        }
        // With Dispatchers.Unconfined, work launched in this scope starts at once on the calling
        // thread, which lets the rates be checked right after the two open calls without waiting.
        val stream = CameraStreamRepositoryImpl(CoroutineScope(Dispatchers.Unconfined), recorder, "1", repository) { TODO() }
        val video = CameraDetails.VideoDetails.Archive("10", setOf(), "")
        stream.open(video, CameraDetails.getNoAudioDetails(), StreamPosition.Archive(Date(0)), 1)
        stream.open(video, CameraDetails.getNoAudioDetails(), StreamPosition.Archive(Date(0)), 4)
        // Both requests are recorded: the second open neither waits for nor reuses the pending
        // first one, and it carries rate 4.
        assertEquals(listOf(1, 4), rates)
    }

    @Test
    fun requestsNameTheirOwnSoapActionAndEmptyBodiesMeasureZero() {
        // The raw request text must carry a SOAPAction header line that names PTZMove itself.
        assertTrue(WebRTCRequestTemplates.createWebRTCPTZMoveRequest("s", null, "c", "1.0", "0.0", "0.0")
            .contains("SOAPAction: http://pelriza.com/device_ws/PTZMove\n"))
        assertEquals("http://system.management.pelriza.com/getParameterValue", ServerService.actionGetParameterValue)
        // An empty CMPResponseBody reports length 0, and its stream is at its end at once, so read
        // returns -1.
        assertEquals(0L, CMPResponseBody().contentLength())
        assertEquals(-1, CMPResponseBody().byteStream().read())
    }

    @Test
    fun aMediaSessionCookieGivesItsIdWithOrWithoutAttributes() {
        // Wraps the cookie in a successful Retrofit Response with an empty body, so only the
        // Set-Cookie header feeds extractMediaSessionId.
        fun id(cookie: String) = Response.success("".toResponseBody(), headersOf("Set-Cookie", cookie)).extractMediaSessionId()
        // The id is the value after sessionId= up to an optional semicolon: "sessionId=abc;
        // path=/" gives abc, and so does a cookie with no attributes.
        assertEquals("abc", id("sessionId=abc; path=/"))
        assertEquals("abc", id("sessionId=abc"))
    }
}
