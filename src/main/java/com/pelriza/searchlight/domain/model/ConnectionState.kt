package com.pelriza.searchlight.domain.model

import com.pelriza.searchlight.util.result.TfResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Covariant, so the payload-free states of type Nothing fit any ConnectionState<S>.
 */
sealed interface ConnectionState<out S> {
    object Closed : ConnectionState<Nothing>

    object Opening : ConnectionState<Nothing>

    data class Opened<out S>(val value: S) : ConnectionState<S>

    /**
     * Still holds the value so readers can finish draining during shutdown.
     */
    data class Closing<out S>(val value: S) : ConnectionState<S>

    data class Failure(val error: ConnectionError) : ConnectionState<Nothing>
}

/**
 * This function will suspend until the flow emits a [ConnectionState.Closed],
 * [ConnectionState.Opened] or [ConnectionState.Failure]. If it emits a [ConnectionState.Opened]
 * then it will return a successful [TfResult] containing the returned value. If it emits
 * [ConnectionState.Failure] then it will return a failed [TfResult] containing the returned error.
 * If it emits [ConnectionState.Closed], then it will return [ConnectionError.Other].
 */
suspend fun <T : Any> Flow<ConnectionState<T>>.awaitOpenedState(): TfResult<T, ConnectionError> =
    when (val state = first {
        // Opening and Closing are transient, so they are skipped; only a terminal or usable state
        // ends the wait. An exhaustive when here makes any new state fail to compile until its
        // handling is decided.
        when (it) {
            ConnectionState.Closed -> true
            // If the flow completes before emitting Closed, Opened or Failure, first throws
            // NoSuchElementException instead of returning.
            ConnectionState.Opening -> false
            is ConnectionState.Opened -> true
            is ConnectionState.Closing -> false
            is ConnectionState.Failure -> true
        }
    }) {
        is ConnectionState.Opened -> TfResult.success(state.value)
        is ConnectionState.Failure -> TfResult.failure(state.error)
        else -> TfResult.failure(ConnectionError.Other)
    }
