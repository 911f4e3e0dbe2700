/*
 * Parses channel and sector SOAP replies with Simple XML and checks the combined CameraDetails.
 * The sector reply is turned into archive details first, and those are then passed into the
 * mapping of the channel reply.
 */
package com.pelriza.searchlight.data.api.recorder.soap.dto

import android.app.Application
import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.StreamQuality.HIGH
import com.pelriza.searchlight.domain.model.StreamQuality.LOW
import com.pelriza.searchlight.domain.model.StreamQuality.MEDIUM
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.simpleframework.xml.core.Persister

/** Channel and sector details replies become one CameraDetails with qualities and audio ids. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraDetailsResponseTest {

    /**
     * Builds a reply envelope whose Result element sits inside the action's Response element in
     * the device_ws namespace.
     */
    private fun envelope(action: String, result: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<${action}Response xmlns=\"http://pelriza.com/device_ws/\"><${action}Result>$result</${action}Result></${action}Response>" +
            "</s:Body></s:Envelope>"

    @Test
    fun channelAndSectorsMapToCameraDetails() {
        // The name's spaces and newline are all removed, giving LobbyCam; of the associated ids
        // only the audio one is kept, trimmed.
        val channel = envelope(
            "GetChannelDetails",
            "<id>7</id><name> Lobby\nCam </name><video>" +
                "<VideoDetails><encoderId>12</encoderId><codec>h264</codec><resolutionHint>5</resolutionHint></VideoDetails>" +
                "<VideoDetails><encoderId>13</encoderId></VideoDetails></video>" +
                "<assocIds><string>ptz.1</string><string> audio.channel.3 </string></assocIds>"
        )
        val sectors = envelope(
            "GetChannelSectorDetails",
            "<SectorDetails><id>s1</id><name>main</name></SectorDetails><SectorDetails><id>s2</id><name>sub</name></SectorDetails>"
        )

        val archive = Persister().read(GetChannelSectorDetailsResponse::class.java, sectors).toDomain()
        val details = Persister().read(GetChannelDetailsResponse::class.java, channel).toDomain(archive)

        // Live entries keep encoder order: 12 with resolutionHint 5 gives LOW and HIGH with codec
        // h264, and 13 with no hint or codec gives all three qualities and an empty codec. Archive
        // entries follow: sector main gives HIGH and MEDIUM, and sub gives MEDIUM and LOW.
        assertEquals(
            CameraDetails(
                cameraId = "7",
                name = "LobbyCam",
                videoDetails = listOf(
                    CameraDetails.VideoDetails.Live("12", setOf(LOW, HIGH), "h264"),
                    CameraDetails.VideoDetails.Live("13", setOf(LOW, MEDIUM, HIGH), ""),
                    CameraDetails.VideoDetails.Archive("s1", setOf(HIGH, MEDIUM), "main"),
                    CameraDetails.VideoDetails.Archive("s2", setOf(MEDIUM, LOW), "sub")
                ),
                audioDetails = listOf(CameraDetails.AudioDetails("audio.channel.3"))
            ),
            details
        )
    }
}
