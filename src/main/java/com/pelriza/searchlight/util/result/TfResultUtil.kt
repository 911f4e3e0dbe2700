/*
 * Extension functions that read, fold, observe and chain TfResult values; most let a non-null
 * success win and require a non-null failure otherwise.
 */
package com.pelriza.searchlight.util.result

/**
 * The default exception is created at each call and is thrown only when success is null.
 */
inline fun <S, F> TfResult<out S, out F>.getOrThrow(exception: Throwable = NullPointerException()): S {
    return this.success ?: throw exception
}

inline fun <R, S : R, F> TfResult<out S, out F>.getOrElse(onFailure: (F) -> R): R {
    return success ?: onFailure(requireNotNull(failure))
}

/**
 * Failure is checked first, so an instance with both values returns the default; with neither,
 * requireNotNull throws IllegalArgumentException.
 */
inline fun <R, S : R, F> TfResult<out S, out F>.getOrDefault(defaultValue: R): R {
    if (isFailure()) return defaultValue
    return requireNotNull(success)
}

inline fun <R, S, F> TfResult<out S, out F>.fold(
    onSuccess: (S) -> R,
    onFailure: (F) -> R
): R {
    success?.let { return onSuccess(it) }
    return onFailure(requireNotNull(failure))
}

inline fun <S, F> TfResult<out S, out F>.onFailure(action: (F) -> Unit): TfResult<S, F> {
    failure?.let(action)
    return this as TfResult<S, F>
}

inline fun <S, F> TfResult<out S, out F>.onSuccess(action: (S) -> Unit): TfResult<S, F> {
    success?.let(action)
    return this as TfResult<S, F>
}

inline fun <R : Any, S, F : Any> TfResult<out S, out F>.map(transform: (S) -> R): TfResult<R, F> {
    // transform must return non-null because success requires R : Any; a result with neither value
    // throws IllegalArgumentException here.
    return success?.let { TfResult.success(transform(it)) } ?: TfResult.failure(requireNotNull(failure))
}

inline fun <R, S, F : Any> TfResult<out S, out F>.flatMap(transform: (S) -> TfResult<R, F>): TfResult<R, F> {
    return success?.let(transform) ?: TfResult.failure(requireNotNull(failure))
}

inline fun <R, S, F> TfResult<out S, out F>.flatMap(transformSuccess: (S) -> TfResult<R, F>, transformFailure: (F) -> TfResult<R, F>): TfResult<R, F> {
    return success?.let(transformSuccess) ?: transformFailure(requireNotNull(failure))
}

/**
 * Unlike fold, map and flatMap, this checks failure first, so an instance with both values is sent
 * to transform.
 */
inline fun <F, S> TfResult<out S, out F>.flatMapFailure(transform: (F) -> TfResult<S, F>): TfResult<S, F> {
    // A success is returned as is; only a failure goes to transform, which may recover it.
    return failure?.let(transform) ?: this as TfResult<S, F>
}
