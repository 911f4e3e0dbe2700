/*
 * Keeps an authenticated session with one recorder open only while someone is collecting its
 * connection state. The debounced subscriber count of the state flow decides when to connect and
 * disconnect. The nested handler does the real work: it gets a token from the CES repository,
 * authenticates with the recorder repository, and caches camera connections until it logs out. The
 * state moves Closed or Failure → Opening → Opened or Failure, and Opening or Opened → Closing →
 * Closed. A connect requested while Closing waits for Closed and then runs.
 */
package com.pelriza.searchlight.domain.usecase.internal

import com.pelriza.searchlight.domain.data.CesRepository
import com.pelriza.searchlight.domain.data.RecorderRepository
import com.pelriza.searchlight.domain.model.CameraConnection
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderConnection
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import com.pelriza.searchlight.util.result.onFailure
import com.pelriza.searchlight.util.result.onSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RecorderConnectionImpl(
    private val coroutineScope: CoroutineScope,
    private val recorder: Recorder,
    cesRepository: CesRepository,
    recorderRepository: RecorderRepository,
) : RecorderConnection {

    /**
     * Owned only by this instance; it holds the camera connection cache that is cleared on each
     * disconnect.
     */
    private val handler = ConnectionHandler(recorder, coroutineScope, cesRepository, recorderRepository)

    private val _stateFlow = MutableStateFlow<ConnectionState<Unit>>(ConnectionState.Closed)
    override val stateFlow: StateFlow<ConnectionState<Unit>> = _stateFlow.asStateFlow()

    /**
     * The authentication job that is still running, kept so doDisconnect can cancel it; the job
     * sets this back to null itself when it finishes.
     */
    private var connectionResultDeferred: Deferred<TfResult<Unit, ConnectionError>>? = null

    init {
        // Stay connected while the state is observed, disconnect once nobody is subscribed
        _stateFlow.subscriptionCount
            .debounce(50)
            .onEach { count ->
                Log.d(LogTag, "subscriptionCount=$count")
                if (count == 0) {
                    disconnect()
                } else {
                    connect()
                }
            }
            .launchIn(coroutineScope)
    }

    override fun getCameraConnection(cameraId: String): TfResult<CameraConnection, ConnectionError> {
        // This checks only the current value, so a caller that asks while Opening gets
        // ConnectionError.Connection and must ask again once the state is Opened.
        return if (_stateFlow.value is ConnectionState.Opened) {
            TfResult(success = handler.getCameraConnection(cameraId))
        } else {
            TfResult(failure = ConnectionError.Connection)
        }
    }

    override fun reconnect() {
        connect()
    }

    private fun connect() {
        when (val state = _stateFlow.value) {
            is ConnectionState.Opening,
            is ConnectionState.Opened -> {}

            is ConnectionState.Closing -> {
                // Wait for close to complete
                coroutineScope.launch {
                    // Suspends until the running close finishes, then retries, so a connect asked
                    // for during Closing is not dropped.
                    _stateFlow.first { it is ConnectionState.Closed }
                    connect()
                }
            }

            is ConnectionState.Failure,
            is ConnectionState.Closed -> {
                // The compare-and-set uses the state read above, so when two callers race from
                // Closed or Failure, only one moves to Opening and launches doConnect.
                if (_stateFlow.compareAndSet(state, ConnectionState.Opening)) {
                    coroutineScope.launch { doConnect() }
                }
            }
        }
    }

    private fun disconnect() {
        when (_stateFlow.value) {
            is ConnectionState.Opening,
            is ConnectionState.Opened -> {
                // An Opening state also goes through doDisconnect, which cancels the
                // authentication job still running.
                coroutineScope.launch { doDisconnect() }
            }

            is ConnectionState.Closing,
            is ConnectionState.Closed -> {}

            is ConnectionState.Failure -> {
                // Ensure not in failure state
                _stateFlow.value = ConnectionState.Closed
            }
        }
    }

    private suspend fun doConnect(): TfResult<Unit, ConnectionError> {
        Log.d(LogTag, "Connecting to $recorder")
        _stateFlow.value = ConnectionState.Opening

        // The authentication runs as a separate job in the shared scope so that doDisconnect can
        // cancel it through connectionResultDeferred.
        val deferred = coroutineScope.async {
            handler.connect().also {
                // Cleared before the state changes, so a disconnect set off by the new state does
                // not cancel a job that has already finished.
                connectionResultDeferred = null
                it.success?.let { _ ->
                    Log.d(LogTag, "Connected to $recorder)")
                    _stateFlow.value = ConnectionState.Opened(Unit)
                }
                it.failure?.let { error ->
                    Log.w(LogTag, "Connection failed: $error")
                    _stateFlow.value = ConnectionState.Failure(error)
                }
            }
        }
        connectionResultDeferred = deferred

        return deferred.await()
    }

    private suspend fun doDisconnect() {
        Log.d(LogTag, "Disconnecting $recorder")
        // Closing is set first, so connect() calls made during logout wait for Closed instead of
        // starting a new login at the same time.
        _stateFlow.value = ConnectionState.Closing(Unit)

        connectionResultDeferred?.cancel()
        connectionResultDeferred = null

        // Camera connections are stopped and the session is logged out before Closed is published.
        handler.disconnect()
        _stateFlow.value = ConnectionState.Closed
        Log.d(LogTag, "Disconnected $recorder")
    }

    private class ConnectionHandler(
        private val recorder: Recorder,
        private val coroutineScope: CoroutineScope,
        private val cesRepository: CesRepository,
        private val recorderRepository: RecorderRepository,
    ) {
        private val cameraConnectionMap: MutableMap<String, CameraConnectionImpl> = mutableMapOf()

        /**
         * Creates a camera connection on first request and caches it by camera id, so repeated
         * calls for the same id return the same instance until disconnect.
         */
        fun getCameraConnection(cameraId: String): CameraConnection = cameraConnectionMap[cameraId] ?: run {
            CameraConnectionImpl(coroutineScope, recorderRepository, recorder, cameraId).also {
                cameraConnectionMap[cameraId] = it
            }
        }

        suspend fun connect(): TfResult<Unit, ConnectionError> {
            Log.d(LogTag, "Getting authentication token for $recorder")
            val tokenResult = cesRepository.getRecorderAuthToken(recorder = recorder)
            // With a token, the result of authenticate is returned as is; onSuccess and onFailure
            // only log.
            return tokenResult.success?.let { token ->
                Log.d(LogTag, "Got token for $recorder. Authenticating")
                recorderRepository.authenticate(recorder, token)
                    .onSuccess { Log.d(LogTag, "Authenticated $recorder") }
                    .onFailure { Log.d(LogTag, "Authentication $recorder failed: $it") }
            } ?: run {
                // With no token, the failure must be set; requireNotNull throws
                // IllegalArgumentException if both sides are null.
                val error = requireNotNull(tokenResult.failure)
                Log.d(LogTag, "Getting token for $recorder failed: $error")
                TfResult(failure = error)
            }
        }

        suspend fun disconnect() {
            // Each cached camera is stopped before logout, and the map is emptied so the next
            // session builds fresh connections.
            cameraConnectionMap.values.forEach { it.stop() }
            cameraConnectionMap.clear()
            recorderRepository.logout(recorder)
            Log.d(LogTag, "disconnect from $recorder")
        }
    }

    companion object {
        private const val LogTag = "RecorderConnection"
    }
}
