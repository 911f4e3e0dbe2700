/*
 * Lists the kinds of failure a connection can report, as singleton objects that callers match with
 * when.
 */
package com.pelriza.searchlight.domain.model

sealed interface ConnectionError {
    object Unauthenticated : ConnectionError
    object ServerError : ConnectionError
    object HostNotAvailable : ConnectionError
    object Connection : ConnectionError
    object Other : ConnectionError
}
