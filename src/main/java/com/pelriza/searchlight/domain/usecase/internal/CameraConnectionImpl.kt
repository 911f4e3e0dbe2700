/*
 * Manages the stream connection to one camera on a recorder. start launches a coroutine on the
 * supplied scope. That coroutine fetches the camera details, which are cached after the first
 * success, picks a video variant that suits live or archive playback and the requested quality,
 * and then opens the camera stream repository with it. If the lookup fails or no video variant
 * exists, the stream is closed with an error instead. Both stop and these failures go through
 * cleanUp, which cancels a pending lookup and closes the stream. Connection state is read straight
 * from the stream repository created for this instance.
 */
package com.pelriza.searchlight.domain.usecase.internal

import com.pelriza.searchlight.domain.data.RecorderRepository
import com.pelriza.searchlight.domain.model.CameraConnection
import com.pelriza.searchlight.domain.model.CameraDetails
import com.pelriza.searchlight.domain.model.CameraDetails.AudioDetails
import com.pelriza.searchlight.domain.model.CameraDetails.VideoDetails
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.ConnectionState
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.StreamPosition
import com.pelriza.searchlight.domain.model.StreamQuality
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import com.pelriza.searchlight.util.result.fold
import com.pelriza.searchlight.util.result.onSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CameraConnectionImpl(
    private val coroutineScope: CoroutineScope,
    private val recorderRepository: RecorderRepository,
    private val recorder: Recorder,
    private val cameraId: String
) : CameraConnection {
    private val logTag = "CameraConnection"
    private val logSuffix = "for cameraId=$cameraId for ${recorder.addresses}"

    private var getCameraDetailsJob: Job? = null
    private var cameraDetails: CameraDetails? = null
    /**
     * The stream repository is created once, when this object is built, and the stateFlow below is
     * taken from this same instance.
     */
    private var cameraStreamRepository = recorderRepository.createCameraStreamRepository(recorder, cameraId)
    override val stateFlow: StateFlow<ConnectionState<Flow<ByteArray>>> = cameraStreamRepository.stateFlow

    override fun start(
        streamPosition: StreamPosition,
        streamQuality: StreamQuality,
        playbackRate: Int
    ) {
        Log.d(logTag, "start: $logSuffix")
        // The job is kept so that cleanUp can cancel a details lookup that is still in flight.
        getCameraDetailsJob = coroutineScope.launch {
            Log.i(logTag, "getting camera details $logSuffix")
            val result = getCameraDetails()
            // The job is cleared once the lookup returns. Otherwise the cleanUp call inside this
            // same coroutine would cancel the coroutine itself.
            getCameraDetailsJob = null
            result.fold(
                onSuccess = { details: CameraDetails ->
                    Log.i(logTag, "got camera details=$details $logSuffix")
                    val (videoDetails, audioDetails) = getVideoAndAudioDetails(
                        cameraDetails = details,
                        quality = streamQuality,
                        isLive = streamPosition is StreamPosition.Live
                    )
                    if (videoDetails == null) {
                        // A null video variant only happens when the camera reports no video
                        // details at all.
                        cleanUp(ConnectionError.Other)
                    } else {
                        cameraStreamRepository.open(videoDetails, audioDetails, streamPosition, playbackRate)
                    }
                },
                onFailure = { error ->
                    Log.i(logTag, "get camera detail failed: $error $logSuffix")
                    cleanUp(error)
                }
            )
        }
    }

    override fun stop() {
        Log.v(logTag, "stop: $logSuffix")
        cleanUp(error = null)
    }

    /**
     * A null error means an ordinary stop. A non-null error is handed to close so the failure
     * reaches the state flow.
     */
    private fun cleanUp(error: ConnectionError?) {
        Log.d(logTag, "cleanUp: $logSuffix")
        getCameraDetailsJob?.cancel()
        getCameraDetailsJob = null
        cameraStreamRepository.close(error)
    }

    private suspend fun getCameraDetails(): TfResult<CameraDetails, ConnectionError> {
        // The property is copied to a local so the null check smart-casts; a mutable property
        // cannot be smart-cast.
        val cameraDetails = this.cameraDetails
        return if (cameraDetails != null) {
            TfResult.success(cameraDetails)
        } else {
            // Only a successful result is cached, so a failed lookup is tried again on the next
            // start.
            recorderRepository.getCameraDetails(recorder, cameraId).onSuccess { details ->
                this.cameraDetails = details
            }
        }
    }

    private fun getVideoAndAudioDetails(
        cameraDetails: CameraDetails,
        quality: StreamQuality,
        isLive: Boolean
    ): Pair<VideoDetails?, AudioDetails> {
        val videoDetails = if (isLive) getVideoDetailsLive(
            cameraDetails.videoDetails,
            quality
        ) else getVideoDetailsArchive(cameraDetails.videoDetails, quality)
        // When the camera lists no audio tracks, the no-audio placeholder is used, so the audio
        // half of the pair is never null.
        return Pair(videoDetails, cameraDetails.audioDetails.firstOrNull() ?: CameraDetails.getNoAudioDetails())
    }

    private fun getVideoDetailsLive(
        videoDetails: List<VideoDetails>,
        quality: StreamQuality
    ): VideoDetails? {
        // The first Live variant that supports the quality is preferred. If there is none, the
        // first entry of any kind is used, so an Archive-only list still yields a variant, and
        // null comes back only for an empty list.
        return videoDetails.firstOrNull { it is VideoDetails.Live && it.streamQuality.contains(quality) } ?: videoDetails.firstOrNull()
    }

    private fun getVideoDetailsArchive(
        videoDetails: List<VideoDetails>,
        quality: StreamQuality
    ): VideoDetails? {
        // This mirrors the live selection: an Archive variant with the quality wins, otherwise the
        // first entry, otherwise null.
        return videoDetails.firstOrNull { it is VideoDetails.Archive && it.streamQuality.contains(quality) } ?: videoDetails.firstOrNull()
    }
}
