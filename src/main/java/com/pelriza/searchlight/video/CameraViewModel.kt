/*
 * Drives the video of one camera. It opens a recorder connection, picks the camera from it, and
 * turns play, pause, seek, speed and quality actions into requests to start or stop the stream.
 * Each action writes a PlaybackState into a private flow. A collector started in init compares
 * each emission with the last applied one and pushes the change into the public State and to the
 * camera connection. Recorder connection states drive the camera lookup, camera connection states
 * pick the Connected subtype, and frames from an open stream go into one shared PublishSubject.
 * setup fills the lateinit connection fields and must run before any connection can open.
 */
package com.pelriza.searchlight.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelriza.searchlight.MNApplication
import com.pelriza.searchlight.datasource.data.ces.CesRepositoryImpl
import com.pelriza.searchlight.domain.data.CesRepository
import com.pelriza.searchlight.domain.model.CameraConnection
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderConnection
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.domain.model.StreamQuality
import com.pelriza.searchlight.domain.usecase.GetRecorderConnectionUseCase
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.onFailure
import com.pelriza.searchlight.util.result.onSuccess

import io.reactivex.subjects.PublishSubject

import java.util.Date

import kotlin.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Steps the rate toward faster forward play. For example, -8 becomes -4, -3 becomes -1, -1 or 0
 * becomes 1, and 4 becomes 8. The cap of 32 turns 20 into 32.
 */
private fun Int.forward(): Int = when {
    this < -1 -> this / 2 // slow down backwards
    this == -1 || this == 0 -> 1 // start playing forwards
    else -> minOf(this * 2, 32) // speed up
}

/**
 * Mirror of forward. For example, 8 becomes 4, 1 or 0 becomes -1, and -4 becomes -8. Reverse speed
 * is floored at -32.
 */
private fun Int.backward(): Int = when {
    this > 1 -> this / 2 // slow down forwards
    this == 1 || this == 0 -> -1 // start playing backwards
    else -> maxOf(this * 2, -32) // speed up
}

/**
 * The default arguments build the repository from the application context and the use case from
 * that repository, and passing other instances replaces both.
 */
class CameraViewModel(
    private val cesRepository: CesRepository = CesRepositoryImpl(MNApplication.applicationContext),
    private val getRecorderConnection: GetRecorderConnectionUseCase =
        GetRecorderConnectionUseCase(cesRepository)
) : ViewModel() {
    private val logTag = "CameraViewModel"

    // Camera Connection
    private var isStarted = false
    /**
     * Non-null once setup has run, and it serves as the marker that blocks a second setup.
     */
    private var recorder: Recorder? = null
    /**
     * This field and cameraId are assigned only in setup, and reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recorderConnection: RecorderConnection
    private lateinit var cameraId: String
    /**
     * Set when the recorder connection reports Opened, and stopped and cleared on every recorder
     * state change.
     */
    private var cameraConnection: CameraConnection? = null

    // Streaming
    private val frameRelay = PublishSubject.create<ByteArray>()

    // State
    private val _stateFlow = MutableStateFlow<State>(State.Idle)
    val stateFlow: StateFlow<State> = _stateFlow.asStateFlow()
    /**
     * The last playback state the init collector acted on. It starts as live, high quality, rate 1
     * and no zone offset.
     */
    private var previousPlaybackState = PlaybackState(
        position = StreamPosition.Live,
        quality = StreamQuality.HIGH,
        playbackRate = 1,
        zoneOffset = Duration.ZERO,
    )
    /**
     * Every playback action writes here, and only the init collector reacts to the writes.
     */
    private val _playbackStateFlow = MutableStateFlow(previousPlaybackState)

    /**
     * The player position, updated in place. A value of 0 means nothing has been reported yet, and
     * getPlaybackUtcDate then falls back to the date stored in the archive state.
     */
    private val playbackPosition = Date(0L)

    // Jobs
    private var observeCameraConnectionJob: Job? = null
    private var observeFramesJob: Job? = null

    init {
        stateFlow
            .onEach { Log.d(logTag, "state: $it") }
            .launchIn(viewModelScope)

        Log.v(logTag, "init")
        // The first emission equals previousPlaybackState and is skipped, so only real changes
        // reach onPlaybackStateChange.
        _playbackStateFlow
            .onEach { newPlaybackState ->
                if(previousPlaybackState != newPlaybackState) {
                    onPlaybackStateChange(
                        newPlaybackState = newPlaybackState,
                        oldPlaybackState = previousPlaybackState
                    )
                    // Updated after the handler so that the next call gets this state as
                    // oldPlaybackState.
                    previousPlaybackState = newPlaybackState
                }
            }
            .launchIn(viewModelScope)
    }

    override fun onCleared() {
        Log.v(logTag, "clear")
        super.onCleared()
    }

    fun setup(recorder: Recorder, cameraId: String) {
        Log.v(logTag, "setup: cameraId=$cameraId recorder=$recorder")
        // Avoid double initialization
        if(this.recorder != null) {
            Log.d(logTag, "setup: already initialized: $recorder cameraId=${this.cameraId}")
        } else {
            this.recorder = recorder
            this.cameraId = cameraId
            // The recorder's zone bias becomes the playback zone offset. The resulting emission
            // only updates previousPlaybackState, because no Connected state exists yet.
            _playbackStateFlow.value = _playbackStateFlow.value.copy(zoneOffset = recorder.zoneBias)
            recorderConnection = getRecorderConnection(recorder)
            // From here on, the recorder connection's states drive the camera lookup.
            observeConnectionState(recorderConnection)
        }
    }

    fun setStreamQuality(streamQuality: StreamQuality) {
        Log.v(logTag, "setStreamQuality: $streamQuality")
        _playbackStateFlow.value = _playbackStateFlow.value.copy(quality = streamQuality)
    }

    /**
     * Only records the position. Nothing is emitted, so nothing is sent to the camera.
     */
    fun updatePlaybackPosition(playbackPositionMs: Long) {
        playbackPosition.time = playbackPositionMs
    }

    /**
     * Without a camera connection, the stream is requested later when the recorder connection
     * reports Opened.
     */
    fun start() {
        Log.v(logTag, "start")
        isStarted = true
        cameraConnection?.let {
            requestStream(it)
        }
    }

    /**
     * Pins an archive position to the last reported player position so a later start resumes
     * there. The resulting emission finds isStarted false, so it updates State but starts no
     * stream.
     */
    fun stop() {
        Log.v(logTag, "stop")
        isStarted = false
        cameraConnection?.stop()
        updatePlaybackStatePositionToLastIfArchive()
    }

    /**
     * From live, this pauses into the archive at the given position with rate 0. In the archive,
     * rate 1 pauses at the player position, and any other rate resumes at 1. For example, rate 4
     * goes straight to 1, and paused 0 goes to 1.
     */
    fun playPause(playbackPositionMs: Long) {
        playbackPosition.time = playbackPositionMs
        val playbackUtcDate = Date(playbackPositionMs)
        Log.v(logTag, "playPause: utcDate=$playbackUtcDate")
        // While in an error state, the tap only triggers recovery and is otherwise dropped.
        if (checkAndRecoverConnectionIfNeeded())
            return
        val currentState = _playbackStateFlow.value
        _playbackStateFlow.value = when (currentState.position) {
            StreamPosition.Live -> currentState.copy(
                position = StreamPosition.Archive(playbackUtcDate),
                playbackRate = 0
            )

            is StreamPosition.Archive -> {
                if (currentState.playbackRate == 1) {
                    currentState.copy(
                        position = StreamPosition.Archive(getPlaybackUtcDate(currentState.position as StreamPosition.Archive)),
                        playbackRate = 0
                    )
                } else {
                    currentState.copy(playbackRate = 1)
                }
            }
        }
    }

    /**
     * Live is returned unchanged because rates only change in the archive. In the archive,
     * Int.forward steps the rate, so paused 0 becomes 1.
     */
    fun forward() {
        Log.v(logTag, "forward")
        _playbackStateFlow.value = _playbackStateFlow.value.let { currentState ->
            when(currentState.position) {
                StreamPosition.Live -> currentState
                is StreamPosition.Archive -> currentState.copy(playbackRate = currentState.playbackRate.forward().also {
                    Log.v(logTag, "forward: playback rate: $it")
                })
            }
        }
    }

    /**
     * From live, this switches to reverse play at rate -1 from the given position. In the archive,
     * only the rate steps via Int.backward, and the given position is just recorded.
     */
    fun backward(playbackPositionMs: Long) {
        playbackPosition.time = playbackPositionMs
        val playbackUtcDate = Date(playbackPositionMs)
        Log.v(logTag, "backward")
        _playbackStateFlow.value = _playbackStateFlow.value.let { currentState ->
            when(currentState.position) {
                StreamPosition.Live ->
                    currentState.copy(
                        position = StreamPosition.Archive(playbackUtcDate),
                        playbackRate = -1
                    )
                is StreamPosition.Archive -> currentState.copy(playbackRate = currentState.playbackRate.backward().also {
                    Log.v(logTag, "backward: playback rate: $it")
                })
            }
        }
    }

    fun goLive() {
        Log.v(logTag, "goLive")
        val newPlaybackState = _playbackStateFlow.value.copy(
            position = StreamPosition.Live,
            playbackRate = 1
        )
        // Read before the assignment so the comparison below sees the state as it was before this
        // call.
        val currentState = _playbackStateFlow.value
        _playbackStateFlow.value = newPlaybackState
        // An unchanged state is not emitted by the flow, so apply it directly
        if(newPlaybackState == currentState) {
            // Re-applying an unchanged live state makes requestStream start the live stream again.
            onPlaybackStateChange(newPlaybackState = newPlaybackState, oldPlaybackState = currentState)
        }
    }

    /**
     * Always plays forward at rate 1 from the given position, whatever the previous rate or
     * position.
     */
    fun seekTo(playbackPositionMs: Long) {
        playbackPosition.time = playbackPositionMs
        val playbackUtcDate = Date(playbackPositionMs)
        Log.v(logTag, "goToDate: utcDate=$playbackUtcDate")
        _playbackStateFlow.value = _playbackStateFlow.value.copy(
            position = StreamPosition.Archive(playbackUtcDate),
            playbackRate = 1
        )
    }

    /**
     * In Idle, Connecting or Error, the new playback state stays only in the playback flow.
     * setConnectingState, setConnectedState and requestStream read it from there later.
     */
    private fun onPlaybackStateChange(newPlaybackState: PlaybackState, oldPlaybackState: PlaybackState) {
        Log.v(logTag, "onPlaybackStateChange:\nnew=$newPlaybackState\nold=$oldPlaybackState")
        if (checkAndRecoverConnectionIfNeeded())
            return

        val currentState = _stateFlow.value
        if (currentState !is State.Connected)
            return

        val cameraConnection = cameraConnection ?: run {
            Log.e(logTag, "onPlaybackStateChange: cameraConnection is null")
            return
        }

        // Keeps the concrete Connected subtype and replaces only its playback state.
        _stateFlow.value = when (currentState) {
            is State.Connected.Loading -> currentState.copy(playbackState = newPlaybackState)
            is State.Connected.Playing -> currentState.copy(playbackState = newPlaybackState)
            is State.Connected.Stopped -> currentState.copy(playbackState = newPlaybackState)
            is State.Connected.Error -> currentState.copy(playbackState = newPlaybackState)
        }
        requestStream(cameraConnection)
    }

    /**
     * Returns true when it started a recovery, telling the caller to skip its own work. A
     * recorder-level error reconnects the recorder, and a camera-level error requests the stream
     * again. Both first pin an archive position to the player position so the retry resumes there.
     */
    private fun checkAndRecoverConnectionIfNeeded(): Boolean {
        if (_stateFlow.value is State.Error) {
            updatePlaybackStatePositionToLastIfArchive()
            recorderConnection.reconnect()
            return true
        } else if (_stateFlow.value is State.Connected.Error) {
            updatePlaybackStatePositionToLastIfArchive()
            cameraConnection?.let {
                requestStream(it)
            }
            return true
        } else
            return false
    }

    /**
     * Rate 0 means paused, so the stream is stopped rather than started at 0. Nothing is sent
     * before start is called or after stop.
     */
    private fun requestStream(cameraConnection: CameraConnection) {
        if (!isStarted)
            return

        val playbackState = _playbackStateFlow.value
        if (playbackState.playbackRate != 0) {
            cameraConnection.start(
                streamPosition = playbackState.position,
                streamQuality = playbackState.quality,
                playbackRate = playbackState.playbackRate
            )
        } else {
            cameraConnection.stop()
        }
    }

    /**
     * Emits a new value only when the player position differs from the stored archive date,
     * because Date equality compares the time.
     */
    private fun updatePlaybackStatePositionToLastIfArchive() {
        _playbackStateFlow.value = _playbackStateFlow.value.let { currentState ->
            when (currentState.position) {
                StreamPosition.Live -> currentState
                is StreamPosition.Archive -> currentState.copy(
                    position = StreamPosition.Archive(
                        getPlaybackUtcDate(currentState.position as StreamPosition.Archive)
                    )
                )
            }
        }
    }

    /**
     * Returns a copy so later in-place updates of playbackPosition cannot change a stored state.
     * For example, with time 0 the archive's own date is returned, and with 5000 a new Date of
     * 5000 ms is returned.
     */
    private fun getPlaybackUtcDate(streamPosition: StreamPosition.Archive): Date {
        return if(playbackPosition.time == 0L) {
            streamPosition.utcDate
        } else {
            playbackPosition.clone() as Date
        }
    }

    /**
     * Every recorder state first tears down the previous camera connection and its observers, so
     * each Opened fetches a fresh camera connection. This job is not stored and lasts as long as
     * viewModelScope.
     */
    private fun observeConnectionState(recorderConnection: RecorderConnection) {
        recorderConnection.stateFlow
            .onEach { state ->
                Log.v(logTag, "observeRecorderConnectionState: $state")
                stopObservingCameraConnectionState()
                when (state) {
                    is ConnectionState.Opened -> {
                        // Get connected camera or report failure
                        recorderConnection.getCameraConnection(cameraId)
                            .onSuccess { cameraConnection ->
                                this.cameraConnection = cameraConnection
                                // Monitor camera connection state changes
                                observeConnectionState(cameraConnection)
                                // Initial playback state
                                requestStream(cameraConnection)
                            }
                            .onFailure { connectionError ->
                                setErrorState(connectionError)
                            }
                    }

                    is ConnectionState.Failure -> {
                        // Report failure
                        setErrorState(state.error)
                    }

                    ConnectionState.Opening -> {
                        // Update view to busy state
                        setConnectingState(_playbackStateFlow.value)
                    }

                    ConnectionState.Closed, is ConnectionState.Closing -> {
                        // Show idle view
                        setIdleState()
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * The job is stored so that stopObservingCameraConnectionState can cancel it. Each state
     * cancels the running frame collection before choosing the Connected subtype: Opened plays,
     * Failure gives Error, Opening gives Loading, and Closed or Closing gives Stopped.
     */
    private fun observeConnectionState(cameraConnection: CameraConnection) {
        // Monitor state changes
        observeCameraConnectionJob = cameraConnection.stateFlow
            .onEach { state: ConnectionState<Flow<ByteArray>> ->
                Log.v(logTag, "observeCameraConnectionState: $state")
                stopObservingFrames()
                when (state) {
                    is ConnectionState.Opened -> {
                        setConnectedState(state.value, false)
                    }

                    is ConnectionState.Failure -> {
                        // Inside setConnectedState, an error outranks isStopped, so this gives
                        // Connected.Error.
                        setConnectedState(null, true, state.error)
                    }

                    ConnectionState.Opening -> {
                        setConnectedState(null, false)
                    }

                    ConnectionState.Closed, is ConnectionState.Closing -> {
                        setConnectedState(null, true)
                    }
                }
            }
            .launchIn(viewModelScope)
    }


    /**
     * Cancels the frame collection and the camera state observer, then stops and forgets the
     * connection. cameraConnection stays null until the recorder reports Opened again.
     */
    private fun stopObservingCameraConnectionState() {
        stopObservingFrames()
        observeCameraConnectionJob?.cancel()
        observeCameraConnectionJob = null
        cameraConnection?.stop()
        cameraConnection = null
    }

    private fun stopObservingFrames() {
        observeFramesJob?.cancel()
        observeFramesJob = null
    }

    private fun setIdleState() {
        _stateFlow.value = State.Idle
    }

    private fun setConnectingState(playbackState: PlaybackState) {
        _stateFlow.value = State.Connecting(playbackState = playbackState)
    }

    /**
     * Picks the subtype by priority: error, then stopped, then no frames, then frames. Only the
     * last branch starts a frame collection. Every subtype carries the same frameRelay, so a
     * subscriber keeps receiving frames across state changes.
     */
    private fun setConnectedState(
        framesFlow: Flow<ByteArray>?,
        isStopped: Boolean,
        error: ConnectionError? = null
    ) {
        val playbackState = _playbackStateFlow.value
        _stateFlow.value = if (error != null) {
            State.Connected.Error(
                playbackState = playbackState,
                frameRelay = frameRelay,
                error = "Error: ${error::class.simpleName}"
            )
        } else if (isStopped) {
            State.Connected.Stopped(
                playbackState = playbackState,
                frameRelay = frameRelay
            )
        } else if (framesFlow == null) {
            State.Connected.Loading(
                playbackState = playbackState,
                frameRelay = frameRelay
            )
        } else {
            // Frames are collected on Dispatchers.Default and pushed into the relay. The next
            // camera state cancels this job through stopObservingFrames.
            observeFramesJob = framesFlow
                .onEach { frame ->
                    frameRelay.onNext(frame)
                }
                .flowOn(Dispatchers.Default)
                .launchIn(viewModelScope)
            State.Connected.Playing(
                playbackState = playbackState,
                frameRelay = frameRelay
            )
        }
    }

    /**
     * Only the error's class name is kept, so an error of class X becomes the text "Error: X".
     */
    private fun setErrorState(error: ConnectionError) {
        _stateFlow.value = State.Error("Error: ${error::class.simpleName}")
    }

    /**
     * As a data class, its equality drives the change detection in init.
     */
    data class PlaybackState(
        val position: StreamPosition,
        val quality: StreamQuality,
        val playbackRate: Int,
        val zoneOffset: Duration
    ) {
        /**
         * These body properties are derived from position and take no part in equality.
         */
        val isLive = position is StreamPosition.Live
        /**
         * Epoch milliseconds of the archive date, or null when live.
         */
        val positionMs = (position as? StreamPosition.Archive)?.utcDate?.time
    }

    /**
     * Idle, Error and Connecting carry no camera connection. Every Connected subtype exposes the
     * playback state and the shared frame relay.
     */
    sealed interface State {
        object Idle: State
        data class Error(val error: String): State
        data class Connecting(val playbackState: PlaybackState): State
        sealed interface Connected: State {
            val frameRelay: PublishSubject<ByteArray>
            val playbackState: PlaybackState
            data class Loading(override val playbackState: PlaybackState, override val frameRelay: PublishSubject<ByteArray>): Connected
            data class Playing(override val playbackState: PlaybackState, override val frameRelay: PublishSubject<ByteArray>): Connected
            data class Stopped(override val playbackState: PlaybackState, override val frameRelay: PublishSubject<ByteArray>): Connected
            data class Error(override val playbackState: PlaybackState, override val frameRelay: PublishSubject<ByteArray>, val error: String): Connected
        }
    }

}
