/*
 * Runs whole archive-playback jobs in Robolectric on top of VideoStart. carousel reaches the
 * Transaction Report page, sends an SLPlayback message for two cameras, and waits until the
 * archiver pager's first page exists and the play control is enabled. The tests then drive the
 * shared controls and each ArchiverView page with clicks and touch events. They read results from
 * a page's time label and text overlay, polling with video.idleUntil, because the looper and the
 * servers run asynchronously. Every test calls carousel or video.start first, and the After method
 * stops the servers and the activity.
 */
package com.pelriza.searchlight.searchlight

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.start.HostGLSurfaceView
import com.pelriza.searchlight.start.HostSurfaceView
import com.pelriza.searchlight.start.HostTextureView
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayView
import com.pelriza.searchlight.utils.DateTools
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.view.SingleVideoView
import com.pelriza.searchlight.view.archiver.ArchiverView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlin.math.abs

/**
 * The carousel jobs from the app's start: after login, page and topology, the test plays React's "SLPlayback"
 * message (a transaction's cameras and its time) through the app's Message module, as React does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostGLSurfaceView::class])
class CarouselJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own servers, which stop()
     * shuts down afterwards.
     */
    private val video = VideoStart()
    /**
     * Three hours before now, in epoch milliseconds; the tests expect the archive to hold video at
     * this time.
     */
    private val at = System.currentTimeMillis() - 3 * HOUR
    /**
     * Set by carousel, or by the date test, before any page lookup.
     */
    private lateinit var pager: RecyclerView

    @After
    fun stop() = video.stop()

    /** From the start React opens the transaction report and asks for its two cameras at [at] (ms, then s). */
    private fun carousel() {
        video.start()
        video.message.reactMessage("""{"type":"NavigateToPage"}""", "Transaction Report")
        // SLPlayback is sent only after the report page's fragment has a view.
        video.idleUntil(10) { video.activity.fragment?.reactPageName == "Transaction Report" && video.activity.fragment?.view != null }
        // Both cameras carry the same instant, once in milliseconds and once in seconds, so both
        // pages must end up showing a time near at.
        video.message.reactMessage("""{"type":"SLPlayback"}""", """{"fullScreenMode": false, "channelsInfo": [
            {"recorderId": "1001", "localCameraId": "1", "dateUTCMsecs": "$at"},
            {"recorderId": "1001", "localCameraId": "2", "dateUTCMsecs": "${at / 1000}"}]}""")
        pager = video.root.requireViewById(R.id.archiverRecyclerView)
        // page(0) stays null until the RecyclerView has laid out position 0.
        video.idleUntil(20) { page(0) != null && control<View>(R.id.play).isEnabled }
    }

    /**
     * Null for any position the RecyclerView has not bound.
     */
    private fun page(position: Int) = pager.findViewHolderForAdapterPosition(position)?.itemView as ArchiverView?

    private fun <T : View> control(id: Int): T = video.root.requireViewById<View>(R.id.controls).requireViewById(id)

    private fun click(id: Int) = control<View>(id).performClick()

    private fun time(position: Int) = page(position)!!.requireViewById<TextView>(R.id.time).text.toString()

    /**
     * Parses the time label back to epoch milliseconds with the app's single-video format, for
     * comparison with at.
     */
    private fun shownAt(position: Int) = DateTools.SINGLE_VIDEO_FORMATTER.parse(time(position))!!.time

    private fun overlay(position: Int) = page(position)!!.requireViewById<TextOverlayView>(R.id.archiveViewTextOverlay)

    /** Plays on until the page's text overlay, sent by the stand-in with its rate, ends with [rate]. */
    private fun playsAt(position: Int, rate: String) =
        video.idleUntil(20) { overlay(position).text.endsWith(" x$rate") }

    /**
     * Waits up to 30 s for the page's time label to match VideoStart.frameTime.
     */
    private fun framesShown(position: Int) = video.idleUntil(30) { time(position).matches(video.frameTime) }

    @Test
    fun slPlaybackGivesOnePagePerCameraPlayingTheArchiveFromItsTime() {
        carousel()
        // The pager has one page per entry in channelsInfo.
        assertEquals(2, pager.adapter!!.itemCount)
        click(R.id.play)
        assertTrue(time(0), framesShown(0))
        // The tolerance of a minute allows for playback having moved past at before the check.
        assertTrue(time(0), abs(shownAt(0) - at) < MINUTE)

        swipe()
        // The host hands the new page its surface.
        video.idleUntil(1) { false }
        click(R.id.play)
        assertTrue(time(1), framesShown(1))
        assertTrue(time(1), abs(shownAt(1) - at) < MINUTE)
    }

    /** A finger's swipe from right to left across the pager, and the time its fling takes. */
    private fun swipe() {
        val (width, y, start) = Triple(pager.width.toFloat(), pager.height / 2f, SystemClock.uptimeMillis())
        // All events share one downTime. The moves step left by 15% of the width every 10 ms, from
        // 90% to 15%, and the up comes at 60 ms, so the pager sees a fast leftward fling.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0))
        (1..5).forEach { pager.dispatchTouchEvent(MotionEvent.obtain(start, start + it * 10, MotionEvent.ACTION_MOVE, width * (0.9f - it * 0.15f), y, 0)) }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, width * 0.15f, y, 0))
        // Runs the main looper's scheduled work for two seconds of its clock, so the fling and the
        // page snap can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun controlsPauseForwardAndRewindTheStandInsStreamByTheirStepsAndResetGoesBackToTheStart() {
        carousel()
        click(R.id.play)
        // The overlay text ends with x and the rate the stream is playing at.
        assertTrue(playsAt(0, "1"))

        // Each forward press doubles the rate, so the overlay goes 1, 2, 4.
        click(R.id.forward)
        assertTrue(overlay(0).text.toString(), playsAt(0, "2"))
        click(R.id.forward)
        assertTrue(overlay(0).text.toString(), playsAt(0, "4"))
        assertTrue(control<CheckBox>(R.id.forward).isChecked)
        // Rewind pressed at rate 4 goes straight to -1 and unchecks forward, so only one direction
        // is checked at a time.
        click(R.id.rewind)
        assertTrue(overlay(0).text.toString(), playsAt(0, "-1"))
        assertTrue(control<CheckBox>(R.id.rewind).isChecked && !control<CheckBox>(R.id.forward).isChecked)

        // Play while rewinding pauses at rate 0; play again resumes at 1.
        click(R.id.play)
        assertTrue(overlay(0).text.toString(), playsAt(0, "0"))
        click(R.id.play)
        assertTrue(overlay(0).text.toString(), playsAt(0, "1"))

        click(R.id.forward)
        playsAt(0, "2")
        // Five seconds at rate 2 carries playback well past at, so reset has distance to go back.
        video.idleUntil(5) { false }
        click(R.id.reset)
        assertTrue(overlay(0).text.toString(), playsAt(0, "1"))
        // After reset the shown time must come back to within 10 s of at, a tighter bound than the
        // minute used elsewhere.
        video.idleUntil(5) { abs(shownAt(0) - at) < 10_000 }
        assertTrue(time(0), abs(shownAt(0) - at) < 10_000)
    }

    @Test
    fun aChosenDateAndTimePlaysTheArchiveThereAndAGapGivesTheCoverageMessage() {
        // This test reaches the archive from the live single video rather than from SLPlayback.
        video.start()
        video.liveGrid()
        video.openSingleVideo(1)
        pager = video.root.requireViewById(R.id.archiverRecyclerView)

        // Ninety minutes ago; the test expects no recording there, so the
        // archive_video_unavailable text appears.
        val gap = Calendar.getInstance().apply { add(Calendar.MINUTE, -90) }
        pick(gap)
        val message = video.activity.getString(R.string.archive_video_unavailable)
        video.idleUntil(20) { message in video.texts() }
        assertTrue(video.texts().toString(), message in video.texts())

        // Three hours back, the same distance as at, where the test expects a recording.
        val recorded = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -3) }
        pick(recorded)
        // The single video sits at adapter position 1. A missing view yields the text null, which
        // fails to parse, and shown turns that failure into 0.
        val single = { pager.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.single_video_time)?.text.toString() }
        val shown = { runCatching { DateTools.SINGLE_VIDEO_FORMATTER.parse(single())!!.time }.getOrDefault(0L) }
        video.idleUntil(30) { abs(shown() - recorded.timeInMillis) < MINUTE }
        assertTrue(single(), abs(shown() - recorded.timeInMillis) < MINUTE)
        // The page still shows a SingleVideoView after the jump.
        assertTrue(video.find(SingleVideoView::class.java).isNotEmpty())
    }

    /** The date and time pickers as the user answers them. */
    private fun pick(time: Calendar) {
        click(R.id.pickDate)
        // The dialogs open through the looper, so the test polls for each one before using it.
        video.idleUntil(5) { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar.MONTH is zero-based, as updateDate expects.
            updateDate(time[Calendar.YEAR], time[Calendar.MONTH], time[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        video.idleUntil(5) { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    @Test
    fun snapshotOfAPageIsSavedAndSharedThroughTheChooser() {
        carousel()
        click(R.id.play)
        assertTrue(framesShown(0))

        page(0)!!.requireViewById<View>(R.id.snapshot).performClick()
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // returns it.
        video.idleUntil(10) { shadowOf(video.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(video.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // names the image.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith(".jpg"))
        // Exactly one non-empty file must be in the screenshots directory; stop clears the
        // FileProvider roots so each test resolves its own folder.
        assertTrue(File(TextTools.provideScreenshotsDirectory(video.activity)).listFiles()!!.single().length() > 0)
    }

    @Test
    fun textOverlayShowsTheStreamsTextFramesAndTheControlTogglesIt() {
        carousel()
        click(R.id.play)
        assertTrue(framesShown(0))
        // The overlay starts hidden even while frames are shown.
        assertFalse(overlay(0).isShown)

        click(R.id.displayOverlay)
        // Waits for overlay text that starts with the camera name Entrance.
        video.idleUntil(10) { overlay(0).isShown && overlay(0).text.startsWith("Entrance ") }
        assertTrue(overlay(0).isShown)
        // The camera name, a date-time and the rate x1.
        assertTrue(overlay(0).text.toString(), overlay(0).text.matches(Regex("Entrance \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d x1")))

        click(R.id.displayOverlay)
        video.idleUntil(5) { !overlay(0).isShown }
        assertFalse(overlay(0).isShown)
    }

    /**
     * Units in milliseconds, for comparing with epoch times.
     */
    private companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
    }
}
