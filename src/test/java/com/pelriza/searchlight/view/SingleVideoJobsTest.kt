/*
 * Runs the app under Robolectric through VideoStart, which starts it against the recorder
 * configured in video.config, shows the live grid and opens one cell as the single video. Each
 * test then drives that page with performClick and hand-made MotionEvents. Each checks results by
 * polling with idleUntil, which returns whether its condition came true within its limit. Tests
 * that change the recorder's cameras edit video.config before opening, since openSingleVideo is
 * what starts the app. Persisted preferences and the static state on UserPreferencesHelper,
 * AudioOptionsBinder and BaseDecoder outlive each test, so stop() puts them back after every one.
 */
package com.pelriza.searchlight.view

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.R
import com.pelriza.searchlight.decode.BaseDecoder
import com.pelriza.searchlight.enums.PTZControlMode
import com.pelriza.searchlight.preferences.TextOverlayPreferences
import com.pelriza.searchlight.searchlight.VideoStart
import com.pelriza.searchlight.start.HostGLSurfaceView
import com.pelriza.searchlight.start.HostSurfaceView
import com.pelriza.searchlight.start.HostTextureView
import com.pelriza.searchlight.ui.view.textoverlay.TextOverlayView
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.TextTools
import com.pelriza.searchlight.video.AudioOptionsBinder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import servers.StandInConfig
import java.io.File

/**
 * The single video's jobs from the app's start: a grid cell tapped, then the controls, the lock, the picture, the
 * snapshot, the text overlay and audio, against the stand-in recorder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MNApplication::class, shadows = [HostTextureView::class, HostSurfaceView::class, HostGLSurfaceView::class])
class SingleVideoJobsTest {

    /**
     * JUnit builds a new instance of the class for each test method, so each test gets a fresh
     * VideoStart; nothing runs until openSingleVideo calls start().
     */
    private val video = VideoStart()

    @After
    fun stop() {
        // Taken before stop() and then used only as the context the resets below write through.
        val activity = video.activity
        video.stop()
        // Undoes what the tests persist: the overlay display flag, the joystick mode chosen on the
        // PTZ spinner, the PTZ token and the audio channel.
        UserPreferencesHelper.persistDisplayTextOverlay(false, activity)
        UserPreferencesHelper.persistPTZControlMode(PTZControlMode.GESTURES, activity)
        UserPreferencesHelper.persistPTZControlToken("", activity)
        // The overlay style lives in a flow on the helper's shared instance, so it is set back to
        // a default Model, which clears the Bold style the overlay test saves.
        UserPreferencesHelper.getInstance(activity).textOverlayStateFlow.value = TextOverlayPreferences.Model()
        // The audio state is held on AudioOptionsBinder itself; if the audio test left it Enabled,
        // that state would carry into the next test.
        AudioOptionsBinder.notAvailable()
        UserPreferencesHelper.persistAudioChannel("", activity)
        // The patch map is read through the class, so patches loaded by the privacy test would
        // otherwise stay for the next test.
        BaseDecoder.patchMap.clear()
    }

    /** Starts, taps grid cell [cell] and waits for its camera's frames in the single video. */
    private fun openSingleVideo(cell: Int): SingleVideoView {
        // The order matters: the app starts, the live grid is shown, and only then can a cell be
        // opened. Tests that configure a camera pair cell n with cameras[n] of the single
        // recorder.
        video.start()
        video.liveGrid()
        return video.openSingleVideo(cell)
    }

    /**
     * Reads from the single video's page; requireViewById throws when the id is not there, so a
     * wrong id fails the test instead of comparing null.
     */
    private fun text(id: Int) = item().requireViewById<TextView>(id).text.toString()

    /** The single video's page. */
    private fun item() = video.find(SingleVideoView::class.java).single().parent as View

    /**
     * single() throws unless exactly one TextOverlayView is found.
     */
    private fun overlay() = video.find(TextOverlayView::class.java).single()

    /**
     * Looks on the page first and falls back to the whole activity for controls outside it. The
     * click runs its listener at once, so effects that take time are awaited with idleUntil.
     */
    private fun click(id: Int) = (item().findViewById<View>(id) ?: video.activity.requireViewById<View>(id)).performClick()

    /** The stand-in writes its playback rate at the end of each archive text frame. */
    private fun overlayEndsWith(rate: String) = video.idleUntil(30) { overlay().text.endsWith(rate) }

    /**
     * The first tap on play pauses, and the time shown must not change across two waits. The
     * second tap resumes as recorded playback (REC label, rate x1). Forward doubles the rate,
     * reset returns to live, and rewind plays backwards at x-1.
     */
    @Test
    fun pausePlayFastForwardBackToLiveAndRewindReopenTheStreamAtTheirRates() {
        openSingleVideo(1)

        click(R.id.play)
        // A condition that never holds turns idleUntil into a plain wait for its whole limit,
        // giving frames time to move the clock if the pause did not take.
        video.idleUntil(3) { false }
        val pausedAt = text(R.id.single_video_time)
        video.idleUntil(3) { false }
        assertEquals(pausedAt, text(R.id.single_video_time))
        click(R.id.play)
        // The overlay text is the assertion message, so a failure shows the last text seen.
        assertTrue(overlay().text.toString(), overlayEndsWith(" x1"))
        assertEquals("REC Checkout PTZ", text(R.id.single_video_camera_label_text_view))

        click(R.id.forward)
        assertTrue(overlay().text.toString(), overlayEndsWith(" x2"))
        click(R.id.reset)
        assertTrue(video.idleUntil(30) { text(R.id.single_video_camera_label_text_view) == "LIVE Checkout PTZ" })
        // matches() needs the whole text to fit: a name, then a run of digits and dashes, then a
        // run of digits and colons. Archive text ending in a rate such as " x2" cannot match, so
        // this only passes on live frames.
        assertTrue(overlay().text.toString(), video.idleUntil(30) { overlay().text.matches(Regex("Checkout PTZ [-\\d]+ [:\\d]+")) })

        click(R.id.rewind)
        assertTrue(overlay().text.toString(), overlayEndsWith(" x-1"))
        assertEquals("REC Checkout PTZ", text(R.id.single_video_camera_label_text_view))
    }

    /**
     * In joystick mode, locking takes PTZ control at the recorder and shows the on-screen move and
     * zoom controls. Gestures on the picture must then drive the same camera. Unlocking must hand
     * control back and hide the joystick.
     */
    @Test
    fun ptzIsTakenMovedAndZoomedByJoystickAndGesturesThenReleased() {
        val single = openSingleVideo(1)
        val recorder = video.servers.recorders.single()
        val activity = video.activity
        // Selecting by ordinal relies on the spinner listing the modes in PTZControlMode's order.
        // The wait is for the choice to be persisted before the lock is taken.
        activity.requireViewById<Spinner>(R.id.ptz_control_mode).setSelection(PTZControlMode.JOYSTICK.ordinal)
        video.idleUntil(5) { UserPreferencesHelper.retrievePTZControlMode(activity) == PTZControlMode.JOYSTICK }

        click(R.id.single_video_lock)
        assertTrue(video.idleUntil(10) { single.findViewById<View>(R.id.moveControl)?.isShown == true })
        val move = single.requireViewById<View>(R.id.moveControl)
        // Exactly one control session must be open at the recorder once the lock is taken.
        assertEquals(1, recorder.ptzControls.size)

        // A 40 px drag right on the move control must give a positive pan, and a 40 px drag up on
        // the zoom control a positive zoom.
        drag(move, 50f to 50f, 90f to 50f)
        drag(single.requireViewById(R.id.zoomControl), 50f to 50f, 50f to 10f)
        assertTrue(video.idleUntil(10) { recorder.ptzMoves.any { it.pan > 0 } && recorder.ptzMoves.any { it.zoom > 0 } })

        activity.requireViewById<Spinner>(R.id.ptz_control_mode).setSelection(PTZControlMode.GESTURES.ordinal)
        video.idleUntil(5) { !move.isShown }
        // Moves made so far are counted, so that only those made by gestures are looked at below.
        val moves = recorder.ptzMoves.size
        // Dragging the picture 100 px left must pan with no zoom.
        drag(single.surfaceView, 200f to 200f, 100f to 200f)
        assertTrue(video.idleUntil(10) { recorder.ptzMoves.drop(moves).any { it.pan > 0 && it.zoom == 0.0 } })
        // Fingers spreading from 100 to 200 px apart must zoom in.
        pinch(single.surfaceView, 100f, 200f)
        assertTrue(video.idleUntil(10) { recorder.ptzMoves.drop(moves).any { it.zoom > 0 } })
        // Once the pinch's lock is let go, a drag moves the camera again.
        video.idleUntil(1) { false }
        // Counted again, so the tilt check ignores the pinch's moves.
        val zoomed = recorder.ptzMoves.size
        // Dragging 100 px down must tilt.
        drag(single.surfaceView, 100f to 200f, 100f to 300f)
        assertTrue(video.idleUntil(10) { recorder.ptzMoves.drop(zoomed).any { it.tilt != 0.0 } })

        // Unlocking must close the recorder's control session and keep the joystick hidden.
        click(R.id.single_video_lock)
        assertTrue(video.idleUntil(10) { recorder.ptzControls.isEmpty() })
        assertTrue(!move.isShown)
    }

    /**
     * Zooms the picture by pinching and then drags it. Checks that the view's size follows its
     * scale, that masked frames keep being drawn, and that the drag moves the picture only where
     * its bounds allow.
     */
    @Test
    fun pinchZoomsAndDragPansThePictureWithItsPrivacyPatch() {
        // The middle of the picture, from a quarter to three quarters each way, is masked.
        video.config.recorders.single().cameras[0].privacy = listOf(StandInConfig.Patch(2500, 2500, 2500, 5000))
        val single = openSingleVideo(0)
        val surface = single.surfaceView
        click(R.id.single_video_lock)
        // The unzoomed width, taken from layoutParams before any pinch.
        val width = surface.layoutParams.width

        pinch(surface, 100f, 200f)
        // Waits for the laid-out width to pass the old one; the scale checks that follow do the
        // asserting.
        video.idleUntil(3) { surface.width > width }
        // The fingers' span doubles from 100 to 200 px, but only a scale above 1.1 is demanded.
        assertTrue(surface.scale.toString(), surface.scale > 1.1f)
        // The view is resized rather than only scaled: a 400 px wide view at scale 1.5 must ask
        // for 600 px, within 2 px for rounding.
        assertEquals(width * surface.scale, surface.layoutParams.width.toFloat(), 2f)
        // An MJPEG picture carries its patches: the next frames are drawn, masked, at the zoomed size.
        assertEquals(1, BaseDecoder.patchMap["1"]?.size)
        // HostSurfaceView is the shadow set in @Config; its frame count, taken now, must grow
        // after the zoom.
        val frames = Shadow.extract<HostSurfaceView>(surface).frames
        assertTrue(video.idleUntil(5) { Shadow.extract<HostSurfaceView>(surface).frames > frames })

        // Where the picture sits before the drags.
        val at = surface.x to surface.y
        // A tap first: a pinch's fingers leave dragging off until one finger lifts.
        drag(surface, 300f to 300f, 300f to 300f)
        drag(surface, 300f to 300f, 200f to 250f)
        // Lets the moves settle before the position is read.
        video.idleUntil(1) { false }
        // Left it goes; up the picture stays held by its bounds, which are taller than it.
        assertTrue("$at -> ${surface.x}, ${surface.y}", surface.x < at.first && surface.y == at.second)
    }

    /**
     * The screenshot button must save a non-empty file and open Android's chooser with a share
     * intent that points at it.
     */
    @Test
    fun snapshotIsSavedAndSharedThroughTheChooser() {
        openSingleVideo(1)
        val activity = video.activity

        click(R.id.singleVideoScreenshot)
        // peekNextStartedActivity only looks, so the wait does not consume the intent that
        // nextStartedActivity takes next.
        video.idleUntil(10) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, and the shared file's URI is its
        // EXTRA_STREAM.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is found in the screenshots directory by the URI's last path segment, so this
        // holds only when the shared name is the saved file's name.
        val file = File(TextTools.provideScreenshotsDirectory(activity), uri.lastPathSegment!!)
        assertTrue(file.toString(), file.length() > 0)
    }

    /**
     * The overlay stays hidden until the toggle is clicked, then shows the camera's text frames. A
     * bold style chosen in edit mode must reach the preference flow and stay selected. A second
     * toggle hides the overlay again.
     */
    @Test
    fun textOverlayShowsTheTextFramesIsToggledAndKeepsItsStyle() {
        openSingleVideo(1)
        val activity = video.activity
        val overlay = overlay()
        assertEquals(View.GONE, overlay.visibility)

        click(R.id.displayOverlay)
        assertTrue(video.idleUntil(10) { overlay.isShown && overlay.text.startsWith("Checkout PTZ ") })

        // The same button first enters edit mode and, clicked again after bold is chosen, saves.
        overlay.requireViewById<Button>(R.id.textOverlayEditSaveButton).performClick()
        overlay.requireViewById<View>(R.id.textOverlayFontBold).performClick()
        overlay.requireViewById<Button>(R.id.textOverlayEditSaveButton).performClick()
        // Gives the save time to reach the flow before it is read.
        video.idleUntil(2) { false }
        assertEquals(TextOverlayPreferences.Model.FontStyle.Bold, UserPreferencesHelper.getInstance(activity).textOverlayStateFlow.value.fontStyle)
        assertTrue(overlay.requireViewById<View>(R.id.textOverlayFontBold).isSelected)

        click(R.id.displayOverlay)
        assertTrue(video.idleUntil(10) { overlay.visibility == View.GONE })
    }

    /**
     * Audio is set on the second camera before start, so opening cell 1 enables it. Scrolling the
     * list to position 0 must then turn the state to NotAvailable; the test expects that position
     * to show the live Entrance camera, which has no audio set.
     */
    @Test
    fun audioIsDecodedForACameraWithAudioAndSkippedOtherwise() {
        video.config.recorders.single().cameras[1].audio = "audio.channel.2"
        openSingleVideo(1)
        assertEquals(AudioOptionsBinder.AudioState.Enabled, AudioOptionsBinder.audioStateFlow.value)

        video.activity.requireViewById<RecyclerView>(R.id.archiverRecyclerView).scrollToPosition(0)
        // Waits for the Entrance label and a time text matching video.frameTime, so the new camera
        // is playing before the audio state is read.
        assertTrue(video.idleUntil(30) { "LIVE Entrance" in video.texts() && video.texts().any { it.matches(video.frameTime) } })
        assertEquals(AudioOptionsBinder.AudioState.NotAvailable, AudioOptionsBinder.audioStateFlow.value)
    }

    /**
     * All events share one down time. The five moves are 20 ms apart and evenly spaced: from (200,
     * 200) to (100, 200), x runs 180, 160, 140, 120, 100. Equal from and to points give a tap with
     * moves in place.
     */
    private fun drag(view: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from.first, from.second, 0))
        for (step in 1..5) {
            val x = from.first + (to.first - from.first) * step / 5
            val y = from.second + (to.second - from.second) * step / 5
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, to.first, to.second, 0))
        // Lets the view's posted work run before the caller checks results.
        video.idleUntil(1) { false }
    }

    /** Two fingers around (300, 300) moved apart from [from] to [to] pixels. */
    private fun pinch(view: View, from: Float, to: Float) {
        val time = SystemClock.uptimeMillis()
        // Pointer ids 0 and 1, both marked as fingers.
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(t: Long, action: Int, span: Float, count: Int = 2): MotionEvent {
            // Finger 0 sits span/2 left of x 300 and finger 1 span/2 right, both at y 300, so span
            // is their distance: a span of 100 puts them at 250 and 350.
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = 300f + (if (i == 0) -span else span) / 2; y = 300f; pressure = 1f; size = 1f } }
            // copyOf(count) keeps the first count properties, so a one-finger event gets only
            // pointer 0; requireNoNulls turns the nullable copy back into the array obtain
            // expects.
            return MotionEvent.obtain(time, t, action, count, properties.copyOf(count).requireNoNulls(), coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The first finger goes down alone, at 300 - from/2.
        view.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, from, 1))
        // The shifted index marks pointer 1 as the finger going down.
        view.dispatchTouchEvent(event(time + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        // Ten moves, 20 ms apart, widen the span evenly: from 100 to 200, the span goes 110, 120
        // and so on.
        for (step in 1..10) view.dispatchTouchEvent(event(time + 10 + step * 20, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10))
        // Finger 1 lifts first, then finger 0 ends the gesture at 300 - to/2.
        view.dispatchTouchEvent(event(time + 240, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
        view.dispatchTouchEvent(event(time + 260, MotionEvent.ACTION_UP, to, 1))
    }
}
