/*
 * Describes a stream connection for one camera: open starts it from chosen video and audio
 * details, a position and a playback rate, and stateFlow reports its ConnectionState, whose Opened
 * and Closing values carry a Flow of byte arrays.
 */
package com.pelriza.searchlight.domain.data

import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.StreamPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface CameraStreamRepository {
    val stateFlow: StateFlow<ConnectionState<Flow<ByteArray>>>

    fun open(
        videoDetails: CameraDetails.VideoDetails,
        audioDetails: CameraDetails.AudioDetails,
        streamPosition: StreamPosition,
        playbackRate: Int
    )
    fun close(connectionError: ConnectionError?)
}
