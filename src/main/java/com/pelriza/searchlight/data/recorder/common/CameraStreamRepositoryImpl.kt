/*
 * Manages one camera's stream from a recorder. open asks the recorder repository for a stream
 * path, builds a websocket from it and publishes the socket's binary data messages through
 * stateFlow. Each open call is matched against the current state. While opening or opened, an
 * identical request changes nothing. An archive rate change on the same stream is applied in
 * place, and any other change tears the stream down and reopens it. The cached path, stream info,
 * socket and three jobs are reset together by cleanUp. Both close and a socket that ends go
 * through doClose, which leaves the state Closed or Failure.
 */
package com.pelriza.searchlight.data.recorder.common

import com.pelriza.searchlight.data.network.toConnectionError
import com.pelriza.searchlight.data.network.websocket.FlowWebSocket
import com.pelriza.searchlight.domain.data.CameraStreamRepository
import com.pelriza.searchlight.domain.data.RecorderRepository
import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import com.pelriza.searchlight.util.result.fold
import com.pelriza.searchlight.util.result.onSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraStreamRepositoryImpl(
    private val coroutineScope: CoroutineScope,
    private val recorder: Recorder,
    private val cameraId: String,
    private val recorderRepository: RecorderRepository,
    private val websocketFactory: (String) -> FlowWebSocket,
) : CameraStreamRepository {
    private val logTag = "CameraStreamRepository"

    /**
     * Starts Closed, so the first open always goes straight to doOpen.
     */
    private val _stateFlow = MutableStateFlow<ConnectionState<Flow<ByteArray>>>(ConnectionState.Closed)
    override val stateFlow: StateFlow<ConnectionState<Flow<ByteArray>>> = _stateFlow.asStateFlow()
    /**
     * Set by getCameraStreamPath only after a successful fetch, and cleared by cleanUp.
     */
    var streamPath: String? = null
        private set
    private var observeGetStreamPathJob: Job? = null
    private var streamInfo: StreamInfo? = null
    private var observeWebSocketJob: Job? = null
    private var webSocket: FlowWebSocket? = null
    /**
     * Defaults to 1 and is passed to getCameraStreamPath when a new path is fetched.
     */
    private var playbackRate = 1
    private var modifyStreamJob: Job? = null

    /**
     * Being a data class, equality compares all three fields; open relies on this to tell whether
     * a request is for the same stream.
     */
    private data class StreamInfo(
        val videoDetails: CameraDetails.VideoDetails,
        val audioDetails: CameraDetails.AudioDetails,
        val streamPosition: StreamPosition,
    )

    override fun open(
        videoDetails: CameraDetails.VideoDetails,
        audioDetails: CameraDetails.AudioDetails,
        streamPosition: StreamPosition,
        playbackRate: Int
    ) {
        val newStreamInfo = StreamInfo(videoDetails, audioDetails, streamPosition)
        val isSameStream = newStreamInfo == streamInfo
        val isPlaybackRateChanged = this@CameraStreamRepositoryImpl.playbackRate != playbackRate
        val canModifyStream = canModifyArchive(newStreamInfo, playbackRate)
        /**
         * The rate is stored for every state, so a doOpen below fetches its path with the new
         * rate.
         */
        this@CameraStreamRepositoryImpl.playbackRate = playbackRate

        when (_stateFlow.value) {
            ConnectionState.Opening -> {
                if (!isSameStream || isPlaybackRateChanged) {
                    // cleanUp clears the cached streamPath, so the following doOpen requests a
                    // fresh path at the new rate.
                    cleanUp()
                    doOpen(newStreamInfo)
                }
            }

            is ConnectionState.Opened -> {
                if (!isSameStream || isPlaybackRateChanged) {
                    if (canModifyStream) {
                        // Reached only for the same archive stream at a new rate. The socket and
                        // stateFlow are left as they are.
                        modify(playbackRate)
                    } else {
                        cleanUp()
                        doOpen(newStreamInfo)
                    }
                }
            }

            is ConnectionState.Closing, ConnectionState.Closed, is ConnectionState.Failure -> {
                // No cleanUp runs here, because doClose or the initial state has already left the
                // per-stream fields empty.
                doOpen(newStreamInfo)
            }
        }
    }

    /**
     * Only an archive-to-archive change of rate is applied in place; any change involving live, or
     * a different stream, reopens instead.
     */
    private fun canModifyArchive(newStreamInfo: StreamInfo, newPlaybackRate: Int) =
        !newStreamInfo.isLive() && !streamInfo.isLive() && newPlaybackRate != playbackRate &&
            newStreamInfo == streamInfo

    // A missing stream info counts as live.
    private fun StreamInfo?.isLive() = this == null || this.streamPosition is StreamPosition.Live

    private fun modify(playbackRate: Int) {
        modifyStreamJob?.cancel()
        // A newer modify cancels any request still in flight, so only the latest rate is applied.
        modifyStreamJob = coroutineScope.launch {
            recorderRepository.modifyCameraStream(
                recorder = recorder,
                playbackRate = playbackRate,
                cameraStreamRepository = this@CameraStreamRepositoryImpl
            )
                .also { modifyStreamJob = null }
                .fold(
                    onSuccess = {
                        Log.v(logTag, "modified: playbackRate=$playbackRate $it cameraId=$cameraId $recorder")
                        this@CameraStreamRepositoryImpl.playbackRate = playbackRate
                    },
                    onFailure = {
                        Log.w(logTag, "modify failed: playbackRate=$playbackRate $it cameraId=$cameraId $recorder")
                        // The stream keeps its previous rate, so the next open reopens it.
                        streamInfo = null
                    },
                )
        }
    }

    /**
     * Stores the stream info before launching, so an open arriving during Opening compares against
     * this request.
     */
    private fun doOpen(newStreamInfo: StreamInfo) {
        streamInfo = newStreamInfo
        _stateFlow.update {
            ConnectionState.Opening
        }

        observeGetStreamPathJob = coroutineScope.launch {
            getCameraStreamPath(newStreamInfo)
                .also {
                    // The job clears its own reference once the fetch finishes, so a later cleanUp
                    // cancels nothing stale.
                    observeGetStreamPathJob = null
                }
                .fold(
                    onSuccess = { newStreamPath ->
                        websocketFactory(newStreamPath).apply {
                            // Kept in a field so cleanUp can close this socket later.
                            webSocket = this
                        }.also { flowWebSocket ->
                            openAndObserveWebSocket(flowWebSocket)
                        }
                    },
                    onFailure = { error ->
                        _stateFlow.update {
                            // Only the path fetch failed, so no socket exists yet.
                            ConnectionState.Failure(error)
                        }
                    }
                )
        }
    }

    /**
     * Reuses the cached path when one is present, and otherwise fetches a new one. For example, if
     * open at rate 1 fetches path A, an open at rate 2 during Opening calls cleanUp first, so this
     * fetches a fresh path with rate 2.
     */
    private suspend fun getCameraStreamPath(streamInfo: StreamInfo) =
        streamPath?.let {
            TfResult.success(it)
        } ?: recorderRepository
            .getCameraStreamPath(
                recorder = recorder,
                cameraId = cameraId,
                videoDetails = streamInfo.videoDetails,
                audioDetails = streamInfo.audioDetails,
                streamPosition = streamInfo.streamPosition,
                playbackRate = playbackRate
            ).onSuccess { streamPath = it }

    private fun openAndObserveWebSocket(
        webSocket: FlowWebSocket
    ) {
        // The socket is opened before its stateFlow is collected. Its Opening state is then
        // skipped by the observer below.
        webSocket.open()

        observeWebSocketJob = webSocket
            .stateFlow
            .onEach { flowWebSocketState ->
                when (flowWebSocketState) {
                    FlowWebSocket.State.Opening -> {
                        // Non-terminal state. ignore.
                    }

                    is FlowWebSocket.State.Opened -> {
                        _stateFlow.update {
                            // Only data messages are passed on, as byte arrays; any other message
                            // type is dropped.
                            ConnectionState.Opened(
                                value = flowWebSocketState.messageFlow.filterIsInstance<FlowWebSocket.Message.DataMessage>()
                                    .map { it.byteArray }
                            )
                        }
                    }

                    // An orderly close from the socket ends in Closed, with no error.
                    FlowWebSocket.State.Closing, FlowWebSocket.State.Closed -> doClose(
                        connectionError = null
                    )

                    is FlowWebSocket.State.Failure -> doClose(
                        connectionError = flowWebSocketState.error.toConnectionError()
                    )
                }
            }.launchIn(coroutineScope)
    }

    /**
     * Every state leads to doClose, so calling this on an already closed stream still runs cleanUp
     * and re-emits Closed or Failure.
     */
    override fun close(connectionError: ConnectionError?) {
        when (_stateFlow.value) {
            is ConnectionState.Closing,
            ConnectionState.Closed,
            is ConnectionState.Opened,
            ConnectionState.Opening,
            is ConnectionState.Failure -> {
                doClose(connectionError)
            }
        }
    }

    private fun doClose(connectionError: ConnectionError?) {
        cleanUp()

        _stateFlow.update {
            // A non-null error gives Failure(error), and null gives Closed.
            connectionError?.let { error ->
                ConnectionState.Failure(error)
            } ?: ConnectionState.Closed
        }
    }

    /**
     * Cancels pending work before closing the socket and resets the per-stream fields; the
     * playbackRate stays as open stored it.
     */
    private fun cleanUp() {
        streamPath = null
        modifyStreamJob?.cancel()
        modifyStreamJob = null
        observeGetStreamPathJob?.cancel()
        observeGetStreamPathJob = null
        // Cancelling the observer before closing the socket means that socket's own Closing or
        // Closed state does not trigger another doClose.
        observeWebSocketJob?.cancel()
        observeWebSocketJob = null
        webSocket?.close()
        webSocket = null
        streamInfo = null
    }
}
