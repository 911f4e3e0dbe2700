/*
 * Defines a websocket contract controlled by open, close and send, whose lifecycle is published as
 * a StateFlow, with incoming messages exposed only inside the Opened state.
 */
package com.pelriza.searchlight.data.network.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface FlowWebSocket {
    fun open()
    fun close()
    fun send(message: Message): Boolean

    val stateFlow: StateFlow<State>

    sealed interface Message {
        data class StringMessage(val text: String) : Message
        // The generated equals and hashCode compare the array by reference, not by contents.
        data class DataMessage(val byteArray: ByteArray) : Message
    }

    sealed interface State {
        object Closed : State
        object Opening : State
        data class Opened(val messageFlow: Flow<Message>) : State
        object Closing : State
        data class Failure(val error: Throwable) : State
    }
}
