/*
 * A camera stream controlled by start and stop, with its state and byte-array Flow exposed through
 * stateFlow.
 */
package com.pelriza.searchlight.domain.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface CameraConnection {
    val stateFlow: StateFlow<ConnectionState<Flow<ByteArray>>>

    fun start(
        streamPosition: StreamPosition,
        streamQuality: StreamQuality,
        playbackRate: Int
    )

    fun stop()
}
