/*
 * Checks the request chain between VideoGridEventHandler and WebRTCResponseHandler for recorder 7.
 * The handler posts WebRTC requests on WebRTCEventBus, and the response handler turns the
 * recorder's answers into grid steps on VideoGridEventBus that are fed back into the handler. Each
 * test subscribes TestObservers to the buses before acting, then reads back the single event it
 * expects and disposes them. The last test checks the authentication request text built by
 * WebRTCRequestTemplates.
 */
package com.pelriza.searchlight.searchlight.archiver.events

import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.connection.webrtc.WebRTCRequestTemplates
import com.pelriza.searchlight.connection.webrtc.WebRTCResponseHandler
import com.pelriza.searchlight.model.video.CameraDevice
import com.pelriza.searchlight.model.user.Session
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.relays.VideoGridEventBus
import com.pelriza.searchlight.relays.WebRTCEventBus
import com.pelriza.searchlight.relays.events.VideoGridEvent
import com.pelriza.searchlight.relays.events.VideoGridEventType
import com.pelriza.searchlight.relays.events.WebRTCEventType
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class)
class VideoGridEventHandlerTest {

    @Test
    fun channelDetailsEventLeadsToTheLiveRequestOfItsCamera() {
        val context = RuntimeEnvironment.getApplication()
        // Session vs-42 stored for recorder 7 is what must appear as the cookie of the live
        // request.
        UserPreferencesHelper.persistVideoSessionID("vs-42", "7", context)
        val camera = CameraDevice(channelId = "cam-3", dvr = DVR(id = "7", addresses = setOf("127.0.0.1" to 8443)), webRTCChannelId = 3)
        val responseHandler = WebRTCResponseHandler(context, "7")
        val handler = VideoGridEventHandler()
        val requests = WebRTCEventBus.BUS.test()
        val gridEvents = VideoGridEventBus.BUS.test()
        // The same header is passed through every step unchanged.
        val header = byteArrayOf(0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0)

        // The first step only sends the channel details request, whose body names the camera's
        // channel id.
        handler.onGetChannelDetails(VideoGridEvent(3, VideoGridEventType.GET_CHANNEL_DETAILS, header, "", "7"), camera, responseHandler)
        val detailsRequest = requests.values().single()
        assertEquals(WebRTCEventType.GET_CHANNEL_DETAILS, detailsRequest.eventType)
        assertTrue(detailsRequest.request[0].contains("<id>cam-3</id>"))

        // The recorder's answer to that request comes back as the grid's CREATE_LIVE_REQUEST step.
        responseHandler.onGetChannelDetailsResponse(header, "", camera, 1)
        val liveStep = gridEvents.values().single()
        assertEquals(VideoGridEventType.CREATE_LIVE_REQUEST, liveStep.eventType)
        // The grid step is handed back to the handler, closing the loop that sends the live
        // request.
        handler.onCreateLiveRequest(liveStep, camera, responseHandler, 1)

        val liveRequest = requests.values().last()
        assertEquals(WebRTCEventType.CREATE_LIVE_REQUEST, liveRequest.eventType)
        assertEquals(3, liveRequest.webRTCChannelId)
        assertEquals("7", liveRequest.recorderId)
        assertTrue(liveRequest.request[0].contains("<mediaId>cam-3</mediaId>"))
        // The camera's channel id becomes the media id, and the stored video session becomes the
        // cookie.
        assertTrue(liveRequest.request[0].contains("Cookie: sessionId=vs-42"))
        requests.dispose()
        gridEvents.dispose()
    }

    private val header = byteArrayOf(0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0)

    /** The live request the grid sends for [camera] once the recorder answered its channel details with [details]. */
    private fun liveRequest(camera: CameraDevice, details: String): String {
        val responseHandler = WebRTCResponseHandler(RuntimeEnvironment.getApplication(), "7")
        val requests = WebRTCEventBus.BUS.test()
        val gridEvents = VideoGridEventBus.BUS.test()
        responseHandler.onGetChannelDetailsResponse(header, details, camera, 1)
        VideoGridEventHandler().onCreateLiveRequest(gridEvents.values().single(), camera, responseHandler, 1)
        requests.dispose()
        gridEvents.dispose()
        return requests.values().single().request[0]
    }

    @Test
    fun aSavedAudioChannelStaysWithItsCameraAndAnErrorPageAsksForEncoderZero() {
        // The two cameras differ only in their channel id, so anything left over from the first
        // would show in the second.
        fun camera(id: String) = CameraDevice(channelId = id, dvr = DVR(id = "7", addresses = setOf("127.0.0.1" to 8443)), webRTCChannelId = 3)
        // A details answer whose assocIds list audio.5, which must then be requested as the
        // camera's audio.
        val withAudio = """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><GetChannelDetailsResponse><GetChannelDetailsResult>
            |<video><VideoDetails><id>enc-1</id></VideoDetails></video><assocIds><string>audio.5</string></assocIds>
            |</GetChannelDetailsResult></GetChannelDetailsResponse></s:Body></s:Envelope>""".trimMargin()
        assertTrue(liveRequest(camera("cam-3"), withAudio).contains("<type>audio</type><mediaId>audio.5</mediaId>"))

        // A non-XML answer must still yield a live request for cam-4 from source 0, without the
        // audio saved for cam-3.
        val other = liveRequest(camera("cam-4"), "503 Service Unavailable")
        assertTrue(other.contains("<mediaId>cam-4</mediaId><sourceId>0</sourceId>"))
        assertFalse(other.contains("audio.5"))
    }

    @Test
    fun aCoverageAnswerThatIsNoXmlIsACoverageError() {
        val gridEvents = VideoGridEventBus.BUS.test()
        // A Not Found body that is no XML must give exactly one coverage error step.
        WebRTCResponseHandler(RuntimeEnvironment.getApplication(), "7").onCreateGetRecordCoverageResponse(header, "Not Found", 1, null)
        assertEquals(VideoGridEventType.GET_RECORD_COVERAGE_ERROR, gridEvents.values().single().eventType)
        gridEvents.dispose()
    }

    @Test
    fun aTokenWithAPercentSignIsSentAsItIs() {
        // Both the session s%d and the token contain percent signs, which must reach the request
        // unchanged.
        val token = "saml 100%off"
        val request = WebRTCRequestTemplates.createWebRTCAuthenticateDeviceRequest(Session("s%d"), DVR(id = "7", addresses = setOf("127.0.0.1" to 8443)), token, token.toByteArray())
        assertTrue(request.contains("Cookie: JSESSIONID=s%d\n"))
        // The token is plain ASCII, so its 12 characters are also its 12 bytes; the body follows a
        // blank line after the Host header.
        assertTrue(request.endsWith("Content-length: ${token.length}\nConnection: keep-alive\nHost: 127.0.0.1:8443\n\n$token"))
    }
}
