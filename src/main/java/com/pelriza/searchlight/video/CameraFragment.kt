/*
 * Shows one recorder camera's video in a player view and keeps a view model and a video player in
 * step. onCreate reads the arguments written by newInstance and sets up the view model, which must
 * happen before the view is built because camera is used there. onViewCreated creates the player
 * and routes the view's controls to view model commands. The view model's state then decides
 * whether the player is initialized, played, stopped or released, and the player's progress events
 * feed the position back. onStop releases the player and onStart rebuilds it from the current
 * state.
 */
package com.pelriza.searchlight.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.pelriza.searchlight.databinding.FragmentCameraBinding
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.ui.view.camera.CameraVideoPlayer
import com.pelriza.searchlight.ui.view.camera.CameraVideoPlayerView
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.video.player.CameraVideoPlayerImpl
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CameraFragment : Fragment() {

    /**
     * simpleName is null for anonymous classes, so this fails fast if the fragment is subclassed
     * anonymously.
     */
    private val logTag = requireNotNull(this::class.simpleName)

    private val viewModel: CameraViewModel by viewModels()

    private lateinit var recorder: Recorder
    private lateinit var camera: CameraInfo
    private lateinit var viewMode: CameraVideoPlayerView.Mode
    private lateinit var player: CameraVideoPlayerImpl
    private lateinit var binding: FragmentCameraBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().let { arguments ->
            recorder =
                requireNotNull(arguments.getParcelable<RecorderUiModel>(RECORDER_KEY)).toDomain()
            camera = requireNotNull(arguments.getParcelable(CAMERA_KEY))
            // An absent or wrongly typed value makes this cast throw, so newInstance is the
            // expected way to create the fragment.
            viewMode = arguments.getSerializable(VIEW_MODE_KEY) as CameraVideoPlayerView.Mode
        }

        // The view model gets the recorder and camera id once per fragment instance, before any
        // view or player exists.
        viewModel.setup(recorder, camera.id)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentCameraBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val isFullMode = viewMode == CameraVideoPlayerView.Mode.FULL
        // Full mode is passed on as a flag, so the player is built to match the requested view
        // mode.
        player = CameraVideoPlayerImpl(isFullMode, false)

        binding.cameraPlayerView.apply {
            initialize(camera.name, viewMode, player, viewLifecycleOwner.lifecycleScope)
            onLiveClick = { viewModel.goLive() }
            // Play/pause and rewind pass the player's live position, so the view model works from
            // where playback actually is. Forward and seek do not pass it.
            onPlayPauseClick = { viewModel.playPause(player.positionMs) }
            onForwardClick = { viewModel.forward() }
            onRewindClick = { viewModel.backward(player.positionMs) }
            onSeekTo = { position -> viewModel.seekTo(position) }
        }

        observeMoreMenu()
        observeViewModelState()
        observePlayerProgress()
    }

    override fun onDestroyView() {
        player.release()
        binding.cameraPlayerView.dispose()
        super.onDestroyView()
    }

    override fun onStart() {
        Log.d(logTag, "onStart")
        super.onStart()
        viewModel.start()

        // onStop released the player, but a state flow that still holds the same value emits
        // nothing new to the collector. Reading the current value here restarts playback after
        // returning from the background.
        val state = viewModel.stateFlow.value
        if (state is CameraViewModel.State.Connected) {
            initializePlayer(state)
        }
    }

    override fun onStop() {
        player.release()
        viewModel.stop()
        super.onStop()
        Log.d(logTag, "onStop")
    }

    private fun observeViewModelState() {
        viewModel.stateFlow.onEach { state ->
            Log.d(logTag, "ViewModelState: $state")
            // Every state except Connected leaves the player released. Error also hands its error
            // to the player.
            when (state) {
                is CameraViewModel.State.Connecting -> {
                    updateCameraPlayerView(state.playbackState)
                    player.release()
                }

                is CameraViewModel.State.Connected -> {
                    updateCameraPlayerView(state.playbackState)
                    initializePlayer(state)
                }

                is CameraViewModel.State.Error -> {
                    player.release(state.error)
                }

                CameraViewModel.State.Idle -> {
                    player.release()
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun observePlayerProgress() {
        player.eventsFlow
            .filterIsInstance<CameraVideoPlayer.Event.Progress>()
            .onEach { event ->
                viewModel.updatePlaybackPosition(event.positionMs)
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun updateCameraPlayerView(playbackState: CameraViewModel.PlaybackState) {
        binding.cameraPlayerView.apply {
            isLiveStream = playbackState.isLive
            zoneOffset = playbackState.zoneOffset
        }
    }

    private fun initializePlayer(state: CameraViewModel.State.Connected) {
        // Initialization is skipped while the player already reports Initialized, so repeated
        // Connected states reuse the surface and frame relay already bound.
        if (player.stateFlow.value !is CameraVideoPlayer.State.Initialized) {
            player.apply {
                binding.cameraPlayerView.surfaceHolder.let { surfaceHolder ->
                    initialize(surfaceHolder, state.frameRelay, camera.id)
                }
            }
        }

        when (state) {
            is CameraViewModel.State.Connected.Loading -> {
                // Loading stops at the position and then plays from that same position, restarting
                // playback at one point. For example, positionMs 5000 gives stop(5000) followed by
                // play(rate, 5000).
                player.stop(state.playbackState.positionMs)
                player.play(state.playbackState.playbackRate, state.playbackState.positionMs)
            }

            is CameraViewModel.State.Connected.Playing -> {
                player.play(state.playbackState.playbackRate, state.playbackState.positionMs)
            }

            is CameraViewModel.State.Connected.Stopped -> {
                player.stop(state.playbackState.positionMs)
            }

            is CameraViewModel.State.Connected.Error -> {
                player.release(state.error)
            }
        }
    }

    private fun observeMoreMenu() {
        // MoreMenuBinder's flows are read from the object itself, not per fragment. Each camera
        // fragment with a live view applies the same quality choice and info-visibility toggle.
        MoreMenuBinder.streamQualityFlow
            .onEach { quality ->
                viewModel.setStreamQuality(quality)
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        MoreMenuBinder.isCameraInfoVisibleFlow
            .onEach { visible ->
                binding.cameraPlayerView.isInfoVisible = visible
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    companion object {
        private const val RECORDER_KEY = "recorder"
        private const val CAMERA_KEY = "cameraId"
        private const val VIEW_MODE_KEY = "viewMode"

        /**
         * viewMode defaults to FULL. The recorder is stored as its UI model because the bundle
         * needs a parcelable form.
         */
        fun newInstance(
            recorder: Recorder,
            camera: CameraInfo,
            viewMode: CameraVideoPlayerView.Mode = CameraVideoPlayerView.Mode.FULL,
        ) = CameraFragment().apply {
            arguments = bundleOf(
                RECORDER_KEY to recorder.toUiModel(),
                CAMERA_KEY to camera,
                VIEW_MODE_KEY to viewMode,
            )
        }
    }
}
