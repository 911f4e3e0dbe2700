/*
 * Suspends until the socket's state settles, then returns a Result holding the message flow on
 * Opened, the error on Failure, or a failure for Closed.
 */
@file:JvmName("FlowWebSocketKt")

package com.pelriza.searchlight.data.network.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

suspend fun FlowWebSocket.awaitOpenedState():
        Result<Flow<FlowWebSocket.Message>> {
    // Skip the transitional states and wait for the socket to settle.
    val state = stateFlow.first {
        // A StateFlow emits its current value first, so a socket that has already settled returns
        // without waiting.
        when (it) {
            FlowWebSocket.State.Closed,
            is FlowWebSocket.State.Opened,
            is FlowWebSocket.State.Failure -> true

            FlowWebSocket.State.Opening,
            FlowWebSocket.State.Closing -> false
        }
    }

    return when (state) {
        is FlowWebSocket.State.Opened -> {
            Result.success(state.messageFlow)
        }

        is FlowWebSocket.State.Failure -> {
            Result.failure(state.error)
        }

        else -> {
            // Only Closed reaches this branch.
            Result.failure(RuntimeException("Closed"))
        }
    }
}
