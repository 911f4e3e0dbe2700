package com.pelriza.searchlight.data.network

import com.pelriza.searchlight.domain.model.ConnectionError
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Various errors might happen on different network tasks (i.e. HTTP error codes or network problems).
 * This method maps exceptions thrown by the network stack to ConnectionError values.
 *
 * @return the ConnectionError matching the supplied throwable
 */
fun Throwable.toConnectionError(): ConnectionError =
    when (this) {
        is HttpException -> if (code() == 401) ConnectionError.Unauthenticated else ConnectionError.ServerError
        is SocketTimeoutException -> ConnectionError.HostNotAvailable
        is IOException -> ConnectionError.Connection
        else -> ConnectionError.Other
    }
