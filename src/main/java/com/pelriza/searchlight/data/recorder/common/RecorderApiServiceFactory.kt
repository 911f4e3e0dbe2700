/*
 * Builds the RecorderApiService a recorder is reached through: either a direct service bound to
 * one address, or a WebRTC service bound to an open peer connection. In non-direct mode, both
 * public methods start one lazy async task per recorder address inside a supervisorScope. The
 * first positive task cancels its siblings, and the surviving results are ranked to pick the
 * outcome. The constructor's isDirect flag and the mutable forceWebRtc field decide which path
 * runs. WebRTC attempts wait for the open state on the injected coroutineScope, which the
 * resulting service also receives.
 */
package com.pelriza.searchlight.data.recorder.common

import android.content.Context
import com.pelriza.searchlight.data.api.ces.AuthTokenProvider
import com.pelriza.searchlight.data.api.ces.WebRtcConfigurationProvider
import com.pelriza.searchlight.data.api.ces.WebRtcWebSocketFactory
import com.pelriza.searchlight.data.api.recorder.RecorderApiService
import com.pelriza.searchlight.data.network.SelfSignedCertificateHandler
import com.pelriza.searchlight.data.recorder.direct.DirectRecorderApiService
import com.pelriza.searchlight.data.recorder.webrtc.WebRtcRecorderApiService
import com.pelriza.searchlight.data.recorder.webrtc.connection.WebRtcPeerConnection
import com.pelriza.searchlight.domain.data.MediaSessionRepository
import com.pelriza.searchlight.domain.featureflag.FeatureFlag
import com.pelriza.searchlight.domain.featureflag.FeatureFlag.Feature
import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderAddress
import com.pelriza.searchlight.domain.model.awaitOpenedState
import com.pelriza.searchlight.util.android.connection.HostAvailabilityResult
import com.pelriza.searchlight.util.android.connection.isHostAvailable
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine

class RecorderApiServiceFactory(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val isDirect: Boolean,
    private val mediaSessionRepository: MediaSessionRepository,
    private val authTokenProvider: AuthTokenProvider,
    private val selfSignedCertificateHandler: SelfSignedCertificateHandler,
    private val webRtcConfigurationProvider: WebRtcConfigurationProvider,
    private val webRtcWebSocketFactory: WebRtcWebSocketFactory,
    private val featureFlag: FeatureFlag,
) {

    private val logTag = "RecorderApiServiceFactory"

    /**
     * Read once from the feature flag at construction. Being a var, it can be changed later, and
     * it only affects the non-direct branch of createDirectRecorderApiService.
     */
    var forceWebRtc: Boolean = featureFlag.isFeatureEnabled(Feature.ForceWebRtc)

    /**
     * Creates a [DirectRecorderApiService] for [recorder].
     * In direct mode the first address of the recorder is used. Otherwise all
     * addresses are checked concurrently and the first reachable one is used;
     * if none is reachable a [TfResult] failure is returned.
     *
     * If [forceWebRtc] is true the direct connection is not attempted and
     * [ConnectionError.HostNotAvailable] is returned.
     */
    suspend fun createDirectRecorderApiService(
        recorder: Recorder
    ): TfResult<RecorderApiService, ConnectionError> {
        Log.v(logTag, "createDirectRecorderApiService(direct=$isDirect) for $recorder")
        return when {
            isDirect -> {
                // Only the first address is used, with no reachability check; an empty address set
                // makes first() throw NoSuchElementException.
                val address = recorder.addresses.first()
                TfResult.success(directRecorderApiService(address))
            }

            forceWebRtc -> {
                TfResult.failure(ConnectionError.HostNotAvailable)
            }

            else -> {
                createDirectRecorderApiService(recorder.addresses)
            }
        }
    }

    /**
     * Runs in supervisorScope so a failed or cancelled check does not cancel the scope or the
     * other checks. With no addresses no task runs, results stays empty and the outcome is
     * HostNotAvailable.
     */
    private suspend fun createDirectRecorderApiService(
        addresses: Set<RecorderAddress>
    ): TfResult<RecorderApiService, ConnectionError> = supervisorScope {
        Log.v(logTag, "createDirectRecorderApiService: checking addresses $addresses")

        val tasks = mutableListOf<Deferred<Pair<RecorderAddress, HostAvailabilityResult>>>()

        for (address in addresses) {
            // Declared lateinit before assignment so the async body can refer to its own Deferred
            // and skip cancelling itself.
            lateinit var task: Deferred<Pair<RecorderAddress, HostAvailabilityResult>>

            // The first address found available cancels the remaining checks.
            task = async(start = CoroutineStart.LAZY) {
                // The host, port, the "info" argument and a two-second Duration built from
                // HOST_CHECK_TIMEOUT_SEC are passed through unchanged.
                val result = isHostAvailable(
                    address.host,
                    address.port,
                    "info",
                    HOST_CHECK_TIMEOUT_SEC.toDuration(DurationUnit.SECONDS)
                )

                if (result == HostAvailabilityResult.Yes) {
                    tasks.forEach {
                        if (it != task)
                            it.cancel()
                    }
                }

                address to result
            }

            tasks.add(task)
        }

        // Tasks are created LAZY and started only here, so every Deferred is already in tasks
        // before any body iterates the list to cancel siblings.
        tasks.forEach { it.start() }

        val results = mutableListOf<Pair<RecorderAddress, HostAvailabilityResult>>()
        // Awaiting a cancelled task throws, and the catch drops it, so results keeps only finished
        // checks, in the set's iteration order.
        tasks.forEach {
            try {
                results.add(it.await())
            } catch (_: Throwable) {
            }
        }

        Log.v(logTag, "createDirectRecorderApiService: result=${results}")

        // Precedence is Yes, then Maybe, then anything else. For example, addresses A=No and
        // B=Maybe give ConnectionError.Other, while A=No and B=No give HostNotAvailable.
        val yes =
            results.firstOrNull { (_, result) -> result == HostAvailabilityResult.Yes }

        val maybe =
            results.firstOrNull { (_, result) -> result == HostAvailabilityResult.Maybe }

        when {
            yes != null -> {
                val recorder = yes.first
                TfResult.success(directRecorderApiService(recorder))
            }

            maybe != null -> {
                TfResult.failure(ConnectionError.Other)
            }

            else -> {
                TfResult.failure(ConnectionError.HostNotAvailable)
            }
        }
    }

    /**
     * Every direct service shares this factory's repository, certificate handler and feature flag.
     */
    private fun directRecorderApiService(
        recorder: RecorderAddress
    ) = DirectRecorderApiService(recorder, mediaSessionRepository, selfSignedCertificateHandler, featureFlag)

    /**
     * Creates a [WebRtcRecorderApiService] for [recorder] using the first of its
     * addresses that opens a peer connection. In direct mode this fails with
     * [ConnectionError.Other].
     */
    suspend fun createWebRtcRecorderApiService(
        recorder: Recorder
    ): TfResult<RecorderApiService, ConnectionError> {
        Log.v(logTag, "createWebRtcRecorderApiService(direct=$isDirect) for $recorder")
        return if (isDirect) {
            TfResult.failure(ConnectionError.Other)
        } else {
            createWebRtcRecorderApiService(recorder.addresses)
        }
    }

    /**
     * Uses the same fan-out, lazy-start and sibling-cancel pattern as the host check, but each
     * task opens a WebRTC peer connection instead.
     */
    private suspend fun createWebRtcRecorderApiService(
        addresses: Set<RecorderAddress>
    ): TfResult<RecorderApiService, ConnectionError> = supervisorScope {
        Log.v(logTag, "createWebRtcRecorderApiService: checking addresses $addresses")

        val tasks = mutableListOf<Deferred<Pair<RecorderAddress, TfResult<WebRtcPeerConnection, ConnectionError>>>>()

        for (address in addresses) {
            lateinit var task: Deferred<Pair<RecorderAddress, TfResult<WebRtcPeerConnection, ConnectionError>>>

            // The first opened connection cancels the remaining attempts.
            task = async(start = CoroutineStart.LAZY) {
                val result = openWebRtcPeerConnection(address)

                if (result.success != null) {
                    tasks.forEach {
                        if (it != task)
                            it.cancel()
                    }
                }

                address to result
            }

            tasks.add(task)
        }

        tasks.forEach { it.start() }

        val results = mutableListOf<Pair<RecorderAddress, TfResult<WebRtcPeerConnection, ConnectionError>>>()
        tasks.forEach {
            try {
                results.add(it.await())
            } catch (_: Throwable) {
            }
        }

        Log.v(logTag, "createWebRtcRecorderApiService: result=${results}")

        // If two connections open before either cancels the other, both succeed, and the one
        // earlier in set order is chosen here.
        val success =
            results.firstOrNull { (_, result) -> result.isSuccess() }

        val failure =
            results.firstOrNull { (_, result) -> result.isFailure() }

        when {
            success != null -> {
                val (recorder, result) = success
                // success was selected by isSuccess(), so its success value is expected to be
                // non-null; the elvis throws NullPointerException otherwise.
                TfResult.success(
                    WebRtcRecorderApiService(
                        coroutineScope = coroutineScope,
                        recorder = recorder,
                        peerConnection = result.success ?: throw NullPointerException(),
                        authTokenProvider = authTokenProvider,
                        mediaSessionRepository = mediaSessionRepository,
                        featureFlag = featureFlag
                    )
                )
            }

            failure != null -> {
                val (_, result) = failure
                // The first failed attempt's own error is passed on. For example, A failing with
                // some error while B was cancelled returns A's error.
                TfResult.failure(result.failureOrThrow())
            }

            else -> {
                // Reached when there were no addresses or every task was cancelled before
                // producing a result.
                TfResult.failure(ConnectionError.HostNotAvailable)
            }
        }
    }

    companion object {
        /**
         * Seconds allowed for each host availability check.
         */
        const val HOST_CHECK_TIMEOUT_SEC = 2
    }

    /**
     * Suspends until the new connection reports it is open or has failed, and resumes the caller
     * with that outcome. The connection is only returned open; on failure it is closed here.
     */
    internal suspend fun openWebRtcPeerConnection(
        address: RecorderAddress,
    ): TfResult<WebRtcPeerConnection, ConnectionError> = suspendCancellableCoroutine { continuation ->
        val connection = WebRtcPeerConnection(
            context = context,
            coroutineScope = coroutineScope,
            recorder = address,
            configurationProvider = webRtcConfigurationProvider,
            webSocketFactory = webRtcWebSocketFactory,
            debug = false,
            debugDataChannel = featureFlag.isFeatureEnabled(Feature.DebugWebSocketWebRtc)
        )

        // The connection is opened before its state is awaited, so the wait below observes the
        // transition.
        connection.open()

        // The wait runs on the factory's coroutineScope rather than the caller's, so the
        // continuation and the cancellation hooks below tie the two lifetimes together.
        val job = coroutineScope.launch {
            val result = connection.stateFlow.awaitOpenedState()
            result.success?.let {
                continuation.resume(TfResult.success(connection))
            }
            // A failed connection is closed before resuming, so failed attempts are not left
            // running.
            result.failure?.let { error ->
                connection.close()
                continuation.resume(TfResult.failure(error))
            }
        }

        // If the waiting job is cancelled, for instance because coroutineScope is cancelled, the
        // caller is resumed with ConnectionError.Other instead of staying suspended.
        job.invokeOnCompletion {
            if (it is CancellationException) {
                continuation.resume(TfResult.failure(ConnectionError.Other))
            }
        }

        // When the caller's task is cancelled, for example by a sibling address that opened first,
        // the waiting job and the not-yet-open connection are both torn down.
        continuation.invokeOnCancellation {
            job.cancel()
            connection.close()
        }
    }
}
