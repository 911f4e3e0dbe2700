/*
 * Hosts a video surface and a control overlay that together show a camera stream driven by a
 * CameraVideoPlayer. initialize tears down any earlier setup, builds both child views, then
 * collects the player's state and event flows in a child scope so the overlay's loader, error,
 * clock and text follow playback. dispose cancels that scope and removes the children. Overlay
 * buttons are forwarded to the public click callbacks, except lock, snapshot and date picking,
 * which are handled here. Times are shifted by zoneOffset and formatted in UTC, and a picked date
 * is sent through onSeekTo on the same shifted millisecond scale.
 */
package com.pelriza.searchlight.ui.view.camera

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.pelriza.searchlight.ui.view.camera.internal.VideoOverlayView
import com.pelriza.searchlight.ui.view.camera.internal.VideoSurfaceView
import com.pelriza.searchlight.util.log.Log
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job

class CameraVideoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val logTag = CameraVideoPlayerView::class.java.simpleName

    private var player: CameraVideoPlayer? = null
    private var overlayView: VideoOverlayView? = null
    private var videoSurfaceView: CameraVideoSurfaceView? = null

    private var coroutineScope: CoroutineScope? = null

    /**
     * Subtracted from a position before UTC formatting and added to a picked time, so it is the
     * negation of the shown zone's UTC offset: with -2h, a position of 08:00 UTC displays as
     * 10:00.
     */
    var zoneOffset: Duration = Duration.ZERO

    /**
     * Throws IllegalStateException before initialize or after dispose, since both leave
     * videoSurfaceView null.
     */
    val surfaceHolder: CameraVideoSurfaceView.WrappedSurfaceHolder
        get() = checkNotNull(videoSurfaceView).wrappedHolder

    /**
     * With no overlay yet, reads fall back to true here and false for isInfoVisible, and writes
     * are dropped.
     */
    var isLiveStream: Boolean
        get() = overlayView?.isLiveStream ?: true
        set(value) {
            overlayView?.isLiveStream = value
        }

    var isInfoVisible: Boolean
        get() = overlayView?.isInfoVisible ?: false
        set(value) {
            overlayView?.isInfoVisible = value
        }

    var onPlayPauseClick: (() -> Unit)? = null
    var onLiveClick: (() -> Unit)? = null
    var onForwardClick: (() -> Unit)? = null
    var onRewindClick: (() -> Unit)? = null
    var onSeekTo: ((posMs: Long) -> Unit)? = null

    enum class Mode { SIMPLE, FULL }

    /**
     * Set in initialize before the children are built, and read by getFormattedTime to pick the
     * time pattern.
     */
    var mode: Mode = Mode.SIMPLE
        private set

    fun initialize(title: String, mode: Mode, player: CameraVideoPlayer, coroutineScope: CoroutineScope) {
        // Cancels the previous collectors and removes old children so repeated calls do not stack
        // views or observers.
        dispose()

        this.mode = mode

        // Create new child scope of the given one
        this.coroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob(coroutineScope.coroutineContext.job))

        // Both views must exist before observePlayer, because the collectors call requireNotNull
        // on overlayView and videoSurfaceView.
        val videoOverlayView = createVideOverlayView()
        val videoSurfaceView = createVideoSurfaceView()

        videoOverlayView.also {
            it.titleText = title
            it.onLockClick = { lockEnabled -> videoSurfaceView.setLock(lockEnabled) }
            it.onSnapshotClick = { requestSnapshot() }
            it.onLiveClick = { onLiveClick?.invoke() }
            it.onPlayPauseClick = { onPlayPauseClick?.invoke() }
            it.onForwardClick = { onForwardClick?.invoke() }
            it.onRewindClick = { onRewindClick?.invoke() }
            it.onPickDateClick = { showDatePicker() }
        }

        // Added first so the overlay is drawn on top of the video.
        addView(videoSurfaceView as View)
        addView(videoOverlayView)

        observePlayer(player)
    }

    fun dispose() {
        coroutineScope?.cancel()
        videoSurfaceView = null
        removeAllViews()
    }

    private fun createVideOverlayView(): VideoOverlayView =
        VideoOverlayView(context).also {
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            overlayView = it
        }

    private fun createVideoSurfaceView(): CameraVideoSurfaceView = when (mode) {
        Mode.SIMPLE -> VideoSurfaceView(context)
        Mode.FULL ->  VideoSurfaceView(context)
    }.also {
        it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        videoSurfaceView = it
    }

    private fun observePlayer(player: CameraVideoPlayer) {
        // Stored first because both observers read the player through this field.
        this.player = player
        observePlayerState()
        observePlayerEvents()
    }

    private fun observePlayerState() {
        val player = requireNotNull(player)
        player.stateFlow
            .onEach { playerState ->
                Log.v(logTag, "PlayerState: $playerState")
                val overlayView = requireNotNull(overlayView)
                overlayView.updateControls(playerState)
                when (playerState) {
                    CameraVideoPlayer.State.Idle -> {
                        overlayView.isLoaderVisible = true
                        overlayView.errorText = null
                    }
                    is CameraVideoPlayer.State.Initialized.Loading -> {
                        // A Loading state with rate 0 shows no spinner, only the clock from the
                        // player's position.
                        overlayView.isLoaderVisible = playerState.playbackRate != 0
                        overlayView.errorText = null
                        overlayView.timeText = getFormattedTime(player.positionMs)
                    }
                    is CameraVideoPlayer.State.Initialized.Playing -> {
                        overlayView.isLoaderVisible = false
                        overlayView.errorText = null
                        val videoSurfaceView = requireNotNull(videoSurfaceView)
                        videoSurfaceView.setContentSize(playerState.videoWidth, playerState.videoHeight)
                    }
                    is CameraVideoPlayer.State.Initialized.Stopped -> {
                        overlayView.isLoaderVisible = false
                        overlayView.errorText = null
                        overlayView.timeText = getFormattedTime(player.positionMs)
                    }
                    is CameraVideoPlayer.State.Error -> {
                        overlayView.isLoaderVisible = false
                        overlayView.errorText = playerState.error
                    }
                }
            }.launchIn(coroutineScope!!)
    }

    private fun observePlayerEvents() {
        requireNotNull(player)
            .eventsFlow
            .onEach event@ { playerEvent ->
                val overlayView = requireNotNull(overlayView)
                when (playerEvent) {
                    is CameraVideoPlayer.Event.Text -> overlayView.textOverlayText = playerEvent.text
                    is CameraVideoPlayer.Event.Progress -> {
                        val curState = player?.stateFlow?.value
                        // Progress moves the clock only while playing; Loading and Stopped set it
                        // from positionMs in the state collector, so progress events arriving then
                        // cannot overwrite that.
                        if (curState !is CameraVideoPlayer.State.Initialized.Playing) {
                            return@event
                        }
                        overlayView.timeText = getFormattedTime(playerEvent.positionMs)
                    }
                    else -> {}
                }
            }.launchIn(coroutineScope!!)
    }

    private fun showDatePicker() {
        // A UTC copy with rawOffset set to -zoneOffset, so the calendar below opens the pickers at
        // the current time in the shown zone; zoneOffset -2h gives +2h.
        val timeZone = (UTC.clone() as TimeZone).also {
            it.rawOffset = -zoneOffset.inWholeMilliseconds.toInt()
        }
        val calendar = Calendar.getInstance(timeZone)
        DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                TimePickerDialog(
                    context,
                    { _, hourOfDay, minute ->
                        val calendarUTC = Calendar.getInstance(UTC)
                        // Read before set() changes the fields, so it holds the present instant.
                        val currentTime = calendarUTC.time.time
                        calendarUTC.set(year, month, dayOfMonth, hourOfDay, minute, 0)
                        // The fields were set as UTC, so adding zoneOffset turns the wall time
                        // back into a real instant: 10:00 with zoneOffset -2h becomes 08:00 UTC.
                        val pickedTime = calendarUTC.time.time + zoneOffset.inWholeMilliseconds
                        // maxDate only blocks later days, so a later hour today still needs this
                        // check.
                        if (pickedTime > currentTime) {
                            Toast.makeText(
                                context.applicationContext, "Selected date is in the future", Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            onSeekTo?.invoke(pickedTime)
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(context)
                ).show()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).also {
            // Caps selectable days at the current moment.
            it.datePicker.maxDate = calendar.timeInMillis
        }.show()
    }

    /**
     * Null or 0 gives an empty string; otherwise the time is shifted by zoneOffset and formatted
     * with the UTC pattern that mode selects.
     */
    private fun getFormattedTime(time: Long?): CharSequence =
        if (time != null && time != 0L) Date(time - zoneOffset.inWholeMilliseconds).let { date ->
            when (mode) {
                Mode.SIMPLE -> SimpleDateFormat.format(date)
                Mode.FULL -> FullDateFormat.format(date)
            }
        } else {
            ""
        }

    private fun requestSnapshot() {
        Toast.makeText(context.applicationContext, "Snapshots are not implemented yet", Toast.LENGTH_LONG).show()
    }
}
