/*
 * Defines the contract for a camera video player. It takes a surface holder, a relay of frame
 * bytes and a camera id, and is driven by play, stop and release. The current state is kept in a
 * StateFlow, while progress and text events go out through a SharedFlow.
 */
package com.pelriza.searchlight.ui.view.camera

import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface CameraVideoPlayer {
    val stateFlow: StateFlow<State>
    val eventsFlow: SharedFlow<Event>
    val positionMs: Long

    fun initialize(
            surfaceHolder: CameraVideoSurfaceView.WrappedSurfaceHolder,
            frameRelay: PublishSubject<ByteArray>,
            cameraId: String
    )

    /**
     * A null start position gives no explicit position to start from.
     */
    fun play(playbackRate: Int, startPositionMs: Long?)
    fun stop(startPositionMs: Long?)
    /**
     * A non-null error can be carried into the Error state.
     */
    fun release(error: String? = null)

    sealed interface State      {
        object Idle : State
        data class Error(val error: String) : State

        // Loading, Playing and Stopped all keep the playback rate, and only Playing has video
        // dimensions.
        sealed interface Initialized : State {
            val playbackRate: Int
            data class Loading(override val playbackRate: Int) : Initialized
            data class Playing(
                override val playbackRate: Int,
                val videoWidth: Int,
                val videoHeight: Int
            ) : Initialized

            data class Stopped(override val playbackRate: Int) : Initialized
        }
    }

    sealed interface Event {
        data class Progress(val positionMs: Long) : Event
        data class Text(val text: String) : Event
    }
}
