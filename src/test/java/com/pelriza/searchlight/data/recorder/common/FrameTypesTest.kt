package com.pelriza.searchlight.data.recorder.common

import android.app.Application
import com.pelriza.searchlight.data.api.recorder.soap.SoapAction
import com.pelriza.searchlight.data.api.recorder.soap.SoapAction.FramesType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Which frames a stream asks for at each playback rate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FrameTypesTest {

    @Test
    fun rateChoosesFrameTypes() {
        val byRate = listOf(-1, 1, 2, 3, 4, 5, 16).associateWith { getFrameTypes(it) }
        assertEquals(
            mapOf(
                -1 to FramesType.I_FRAMES,
                1 to FramesType.ALL_FRAMES,
                2 to FramesType.ALL_FRAMES,
                3 to FramesType.I_P_FRAMES,
                4 to FramesType.I_P_FRAMES,
                5 to FramesType.I_FRAMES,
                16 to FramesType.I_FRAMES
            ),
            byRate
        )
    }

    @Test
    fun modifyBodyCarriesRateAndItsFrameTypes() {
        val body = SoapAction.ModifyArchiveStream(streamUri = "/archive/2", playbackRate = 4, framesType = getFrameTypes(4)).soapBody
        // I_P_FRAMES is serialised as i_p_frame, directly after the playbackRate element; the body
        // is the failure message.
        assertTrue(body, body.contains("<playbackRate>4</playbackRate><frameTypes>i_p_frame</frameTypes>"))
    }
}
