/*
 * Checks how ArchiverUtils steps the playback speed for each event type and which frame request
 * type it picks for a given speed, under Robolectric with a plain Application.
 */
package com.pelriza.searchlight.searchlight.archiver

import android.app.Application
import com.pelriza.searchlight.model.video.FrameRequestType
import com.pelriza.searchlight.searchlight.archiver.events.PlaybackEventBus.EventType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchiverUtilsTest {

    private val utils = ArchiverUtils()

    /**
     * Iterates adjustPlaybackSpeed from a start speed and drops the start itself, so steps(1,
     * FORWARD, 3) gives the next three speeds: 2, 4, 8.
     */
    private fun steps(from: Int, type: EventType, count: Int) =
        generateSequence(from) { utils.adjustPlaybackSpeed(it, type) }.drop(1).take(count).toList()

    @Test
    fun speedStepsWrapAndFrameTypesFollowTheSpeed() {
        // Forward doubles the speed up to 32, then wraps to 2 rather than to 1.
        assertEquals(listOf(2, 4, 8, 16, 32, 2), steps(1, EventType.FORWARD, 6))
        // Rewind from a forward speed starts at -1 and doubles down to -32, then wraps back to -1.
        assertEquals(listOf(-1, -2, -4, -8, -16, -32, -1), steps(8, EventType.REWIND, 7))
        // A forward step from a rewind speed goes to 2 and play goes to 1. Pause gives 0, and
        // reset keeps the current speed.
        assertEquals(2, utils.adjustPlaybackSpeed(-4, EventType.FORWARD))
        assertEquals(1, utils.adjustPlaybackSpeed(-4, EventType.PLAY))
        assertEquals(0, utils.adjustPlaybackSpeed(16, EventType.PAUSE))
        assertEquals(16, utils.adjustPlaybackSpeed(16, EventType.RESET))

        // Speeds of zero or below ask for i_frame, 1 and 2 ask for all frames, 4 asks for
        // i_p_frame, and 8 goes back to i_frame.
        assertEquals(
            listOf(FrameRequestType.i_frame, FrameRequestType.i_frame, FrameRequestType.all, FrameRequestType.all,
                FrameRequestType.i_p_frame, FrameRequestType.i_frame),
            listOf(-2, 0, 1, 2, 4, 8).map { utils.adjustFramesToSpeed(it) }
        )
    }
}
