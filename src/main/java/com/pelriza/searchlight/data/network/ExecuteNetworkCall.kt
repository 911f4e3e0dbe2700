/*
 * Runs a suspending network call and turns its outcome into a result holding either the returned
 * value or a mapped connection error. The public wrapper only moves the work to the IO dispatcher;
 * the second function does the catching, logging and mapping, so callers already on a suitable
 * dispatcher can use it directly.
 */
package com.pelriza.searchlight.data.network

import com.pelriza.searchlight.domain.model.ConnectionError
import com.pelriza.searchlight.util.log.Log
import com.pelriza.searchlight.util.result.TfResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val NETWORK_LOG_TAG = "Network"

/**
 * Executes a network call and returns a [TfResult], with the [TfResult.data] being the result of
 * the `call`, and [TfResult.error] being [ConnectionError] corresponding to the `throwable`
 * in case `throwable` is thrown while executing `call`.
 *
 * This is a wrapper around [executeNetworkCallOnCurrentDispatcher] that changes the dispatcher
 * to [Dispatchers.IO].
 *
 * Note: it is allowed for `call` to return `null`, i.e. for T to be suffixed with `?`.
 * However, the function can also return `null` to indicate an error. In the case where the caller
 * needs to differentiate between an error and `null` data, they should check for
 * [TfResult.error] instead of checking only for [TfResult.data].
 */
suspend inline fun <T> executeNetworkCall(
    noinline call: suspend () -> T,
): TfResult<T, ConnectionError> = withContext(Dispatchers.IO) {
    executeNetworkCallOnCurrentDispatcher(call)
}

/**
 * Executes a network call and returns a [TfResult], with the [TfResult.data] being the result of
 * the `call`, and [TfResult.error] being [ConnectionError] corresponding to the `throwable`
 * in case `throwable` is thrown while executing `call`.
 *
 * This function executes `call` on the current dispatcher.
 */
suspend fun <T> executeNetworkCallOnCurrentDispatcher(
    call: suspend () -> T,
): TfResult<T, ConnectionError> = try {
    TfResult(success = call())
} catch (throwable: Throwable) {
    // Cancellation is rethrown rather than turned into a failure, so a cancelled coroutine stops
    // instead of reporting a connection error.
    if (throwable is CancellationException) {
        // Do not catch cancellation exceptions and allow coroutines to work properly.
        throw throwable
    } else {
        Log.w(NETWORK_LOG_TAG, throwable)
        // For example, an HTTP 401 becomes Unauthenticated, a 500 becomes ServerError, a socket
        // timeout becomes HostNotAvailable and any other IOException becomes Connection.
        val connectionError = throwable.toConnectionError()
        TfResult.failure(connectionError)
    }
}
