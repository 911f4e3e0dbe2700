/*
 * Hosts the camera video overlay: a top bar with title, time, live indicator, lock and snapshot, a
 * bottom control bar, a loader, an error text and a text overlay, all from one inflated binding.
 * Button taps are forwarded to the nullable callback properties the owner sets, and an unset
 * callback makes its tap do nothing. Tapping the root toggles both bars, while a checked lock
 * keeps them shown and makes the root unclickable. The owner pushes state in through the text and
 * visibility properties and calls updateControls with each player state to refresh the buttons and
 * the rate label.
 */
package com.pelriza.searchlight.ui.view.camera.internal

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.RestrictTo
import androidx.core.view.isVisible
import com.pelriza.searchlight.ui.view.camera.CameraVideoPlayer
import com.pelriza.searchlight.ui.view.databinding.ViewCameraVideoOverlayBinding

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class VideoOverlayView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    // Attaches the inflated layout directly to this FrameLayout, so every view used below lives
    // inside it.
    private val binding = ViewCameraVideoOverlayBinding.inflate(LayoutInflater.from(context), this, true)

    // Receives the new checked state of the lock toggle.
    var onLockClick: ((Boolean) -> Unit)? = null
    var onSnapshotClick: (() -> Unit)? = null
    var onLiveClick: (() -> Unit)? = null
    var onPlayPauseClick: (() -> Unit)? = null
    var onForwardClick: (() -> Unit)? = null
    var onRewindClick: (() -> Unit)? = null
    var onPickDateClick: (() -> Unit)? = null

    var isInfoVisible: Boolean
        get() = binding.videoTopBar.title.isVisible || binding.videoTopBar.title.isVisible
        set(value) {
            binding.videoTopBar.title.isVisible = value
            binding.videoTopBar.time.isVisible = value
        }

    var titleText: CharSequence
        get() = binding.videoTopBar.title.text
        set(value) {
            binding.videoTopBar.title.text = value
        }

    var timeText: CharSequence
        get() = binding.videoTopBar.time.text
        set(value) {
            binding.videoTopBar.time.text = value
        }

    var isLoaderVisible: Boolean
        get() = binding.loader.isVisible
        set(value) {
            binding.loader.isVisible = value
        }

    var isLiveStream: Boolean
        get() = binding.videoTopBar.liveStreamIndicator.isEnabled
        set(value) {
            binding.videoTopBar.liveStreamIndicator.isEnabled = value
        }

    // Reads as null whenever the error view is hidden, so a non-null value means an error is on
    // screen; setting null clears and hides it.
    var errorText: CharSequence?
        get() = with(binding.errorText) { if (isVisible) text else null }
        set(value) {
            if (value != null) {
                binding.errorText.text = value
                binding.errorText.isVisible = true
            } else {
                binding.errorText.text = null
                binding.errorText.isVisible = false
            }
        }
    var textOverlayText: CharSequence
        get() = binding.textOverlay.text
        set(value) {
            binding.textOverlay.text = value
        }

    // Starts true, so the first tap on the root asks to hide the bars.
    private var areControlsVisible = true

    init {
        binding.root.setOnClickListener {
            toggleControlsVisibility()
        }

        // The text overlay is shown only while its checkbox is checked.
        binding.videoControls.textOverlayCheckbox.setOnCheckedChangeListener { _, isChecked ->
            binding.textOverlay.isVisible = isChecked
        }

        with(binding.videoTopBar) {
            lock.setOnCheckedChangeListener { _, isChecked ->
                onLockClick?.invoke(isChecked)
                // While locked the root ignores taps, so tapping the video cannot toggle the bars.
                binding.root.isClickable = !isChecked
            }

            snapshot.setOnClickListener {
                onSnapshotClick?.invoke()
            }
        }

        with(binding.videoControls) {
            reset.setOnClickListener {
                onLiveClick?.invoke()
            }

            play.setOnClickListener {
                onPlayPauseClick?.invoke()
            }

            forward.setOnClickListener {
                onForwardClick?.invoke()
            }

            rewind.setOnClickListener {
                onRewindClick?.invoke()
            }

            pickDate.setOnClickListener {
                onPickDateClick?.invoke()
            }
        }
    }

    fun toggleControlsVisibility() {
        setControlsVisibility(isVisible = !areControlsVisible)
    }

    // A checked lock forces the bars to stay shown: with the lock on and the bars visible, a hide
    // request gives areControlsVisibleNow true, equal to the current state, so it returns without
    // changing anything.
    private fun setControlsVisibility(isVisible: Boolean) {
        val areControlsLocked = binding.videoTopBar.lock.isChecked
        val areControlsVisibleNow = isVisible || areControlsLocked
        if (areControlsVisible == areControlsVisibleNow) return

        areControlsVisible = isVisible

        binding.videoControls.root.isVisible = areControlsVisible
        binding.videoTopBar.root.isVisible = areControlsVisible
    }

    fun updateControls(playerState: CameraVideoPlayer.State) {
        val isLiveStream = isLiveStream

        var areControlsEnabled = true
        var isPlaybackRunning = false
        var isForwardVisible = false
        var isRewindVisible = false
        var isForwardActivated = false
        var isRewindActivated = false
        var playbackRate = 0

        // Idle disables reset and play; any state that is neither Idle nor Initialized keeps the
        // defaults, leaving reset and play enabled but forward and rewind disabled.
        when (playerState) {
            CameraVideoPlayer.State.Idle -> {
                areControlsEnabled = false
            }
            is CameraVideoPlayer.State.Initialized -> {
                // Running means normal speed and not the Stopped subtype, so rate 1 while Stopped
                // counts as not running.
                isPlaybackRunning = playerState.playbackRate == 1 && playerState !is CameraVideoPlayer.State.Initialized.Stopped

                // Forward is disabled for live streams, while rewind stays enabled in every
                // Initialized state.
                isForwardVisible = !isLiveStream
                isForwardActivated = playerState.playbackRate > 1

                isRewindVisible = true
                isRewindActivated = playerState.playbackRate < 0

                playbackRate = playerState.playbackRate
            }
            else -> {}
        }

        with(binding.videoControls) {
            reset.isEnabled = areControlsEnabled

            play.isEnabled = areControlsEnabled
            // Play is activated while playback is not running.
            play.isActivated = !isPlaybackRunning

            forward.isEnabled = isForwardVisible
            forward.isActivated = isForwardActivated

            rewind.isEnabled = isRewindVisible
            rewind.isActivated = isRewindActivated

            // Rates 0 and 1 show no label; a rate of 4 shows "4" alongside an activated forward
            // button, and -2 shows "-2" alongside an activated rewind button.
            this.playbackRate.text = if (playbackRate in 0..1) null else "$playbackRate"
        }
    }
}
