/*
 * Declares the operations against a recorder: authenticating with a token, logging out, reading
 * camera details, creating a CameraStreamRepository and resolving or changing its stream. Each
 * suspending call wraps its outcome in a TfResult, so failures come back as a ConnectionError
 * rather than a raw value.
 */
package com.pelriza.searchlight.domain.data

import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.util.result.TfResult

interface RecorderRepository {
    suspend fun authenticate(recorder: Recorder, token: String): TfResult<Unit, ConnectionError>

    suspend fun logout(recorder: Recorder): TfResult<Unit, ConnectionError>

    suspend fun getCameraDetails(
        recorder: Recorder,
        cameraId: String
    ): TfResult<CameraDetails, ConnectionError>

    /**
     * This call neither suspends nor returns a TfResult, so it has no way to report an error when
     * the repository is created. The only error channel on the returned object is the Failure
     * state of its stateFlow.
     */
    fun createCameraStreamRepository(recorder: Recorder, cameraId: String): CameraStreamRepository

    suspend fun getCameraStreamPath(
        recorder: Recorder,
        cameraId: String,
        videoDetails: CameraDetails.VideoDetails,
        audioDetails: CameraDetails.AudioDetails,
        streamPosition: StreamPosition,
        playbackRate: Int
    ): TfResult<String, ConnectionError>

    suspend fun modifyCameraStream(
        recorder: Recorder,
        playbackRate: Int,
        cameraStreamRepository: CameraStreamRepository
    ): TfResult<Unit, ConnectionError>
}
