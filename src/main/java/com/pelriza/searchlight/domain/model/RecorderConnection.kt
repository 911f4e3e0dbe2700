package com.pelriza.searchlight.domain.model

import com.pelriza.searchlight.util.result.TfResult

import kotlinx.coroutines.flow.StateFlow

interface RecorderConnection {
    /**
     * Carries Unit because an open recorder connection yields no value; only its state matters.
     */
    val stateFlow: StateFlow<ConnectionState<Unit>>
    /**
     * Callers wait on stateFlow, for example with awaitOpenedState, to learn whether reconnecting
     * succeeded.
     */
    fun reconnect()

    /**
     * Get a camera connection from an existing recorder connection
     */
    fun getCameraConnection(cameraId: String): TfResult<CameraConnection, ConnectionError>
}
