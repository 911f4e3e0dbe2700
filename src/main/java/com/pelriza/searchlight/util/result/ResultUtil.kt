/*
 * Chains a Kotlin Result through a transform that itself returns a Result, optionally mapping the
 * failure too.
 */
package com.pelriza.searchlight.util.result

inline fun <T, R> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> {
    return if (this.isSuccess) {
        transform(getOrThrow())
    } else {
        // Re-wraps the same exception as a Result<R>.
        Result.failure(requireNotNull(exceptionOrNull()))
    }
}

inline fun <T, R> Result<T>.flatMap(transformSuccess: (T) -> Result<R>, transformFailure: (Throwable) -> Result<R>): Result<R> {
    return if (this.isSuccess) {
        transformSuccess(getOrThrow())
    } else {
        transformFailure(requireNotNull(exceptionOrNull()))
    }
}
