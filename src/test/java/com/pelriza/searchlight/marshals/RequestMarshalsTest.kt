/*
 * Checks the SOAP XML that a ksoap2 serialization envelope writes for a CreateLiveRequest once the
 * three marshals are registered. Each test builds a SoapObject, serializes it through write and
 * matches the UTF-8 text with a regular expression. The pattern lets the writer add attributes to
 * tags, but it fixes element names, values and their order.
 */
package com.pelriza.searchlight.marshals

import android.app.Application
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.model.video.MediaType
import com.pelriza.searchlight.model.video.RequestStream
import com.pelriza.searchlight.model.video.RequestStreams
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The legacy CreateLiveRequest body: its streams and frame types are written by the marshals. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RequestMarshalsTest {

    private val namespace = "http://pelriza.com/device_ws/"

    /**
     * Every value type the request carries gets its own mapping, and all of them sit under the
     * same namespace; the envelope's bytes are decoded as UTF-8 for matching.
     */
    private fun write(request: SoapObject): String {
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER10)
        envelope.dotNet = true
        envelope.outputSoapObject = request
        envelope.addMapping(namespace, "FrameRequestType", FrameRequestType::class.java, FrameRequestTypeMarshal())
        envelope.addMapping(namespace, "RequestStream", RequestStream::class.java, RequestStreamMarshal())
        envelope.addMapping(namespace, "requestStreams", RequestStreams::class.java, RequestStreamsMarshal())
        return String(envelope.write(), Charsets.UTF_8)
    }

    /**
     * The pattern for one RequestStream element uses [^>]* to skip whatever attributes the writer
     * puts on each tag. The ids pass through Regex.escape, so the dots in audio.channel.3 match
     * only literal dots. The child order type, sourceId, mediaId is part of what is checked.
     */
    private fun stream(type: String, sourceId: String, mediaId: String) =
        "<RequestStream[^>]*><type [^>]*>$type</type><sourceId [^>]*>${Regex.escape(sourceId)}</sourceId><mediaId [^>]*>${Regex.escape(mediaId)}</mediaId></RequestStream>"

    @Test
    fun videoAndAudioStreamsInOrderThenFrameTypes() {
        // The first stream leaves type at its default, which the expected XML writes as video, and
        // the streams must come out in array order.
        val streams = RequestStreams().apply {
            arrayOfRequestStreams = arrayOf(
                RequestStream(mediaId = "7", sourceId = "12"),
                RequestStream(mediaId = "audio.channel.3", sourceId = "0", type = MediaType.audio)
            )
        }
        val body = write(
            SoapObject(namespace, "CreateLiveRequest")
                .addProperty("streamFmt", "qadp:text")
                .addProperty("requestStreams", streams)
                .addProperty("frameTypes", FrameRequestType.i_p_frame)
        )

        // streamFmt is not part of the pattern; the match only needs requestStreams to be followed
        // directly by frameTypes somewhere in the body.
        val expected = "<requestStreams>" + stream("video", "12", "7") + stream("audio", "0", "audio.channel.3") +
            "</requestStreams><frameTypes>i_p_frame</frameTypes>"
        // The whole body is the failure message, so a mismatch prints the XML that was written.
        assertTrue(body, Regex(expected).containsMatchIn(body))
    }

    @Test
    fun singleStreamIsWrittenByItsOwnMarshal() {
        // A lone RequestStream given as requestStreams is still written as a RequestStream element
        // inside it, through the RequestStream mapping.
        val body = write(
            SoapObject(namespace, "CreateLiveRequest").addProperty("requestStreams", RequestStream(mediaId = "7", sourceId = "12"))
        )
        assertTrue(body, Regex("<requestStreams>" + stream("video", "12", "7") + "</requestStreams>").containsMatchIn(body))
    }
}
