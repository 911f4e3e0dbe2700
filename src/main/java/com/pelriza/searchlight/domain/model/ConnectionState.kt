package com.pelriza.searchlight.domain.model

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
