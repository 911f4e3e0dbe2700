/*
 * Holds either a success value or a failure value in two nullable fields, with factories that set
 * exactly one of them.
 */
package com.pelriza.searchlight.util.result

/**
 * Basic implementation of Result without the need to be a Throwable
 */
data class TfResult<S, F>(@PublishedApi internal val success: S? = null, @PublishedApi internal val failure: F? = null) {
    companion object {
        fun <S, F : Any> failure(failure: F): TfResult<S, F> {
            return TfResult(null, failure)
        }

        fun <S : Any, F> success(value: S): TfResult<S, F> {
            return TfResult(value, null)
        }
    }

    /**
     * Both checks only test for null, so TfResult() is neither and an instance with both fields
     * set is both.
     */
    fun isSuccess() = success != null
    fun isFailure() = failure != null

    fun getOrNull(): S? {
        return success
    }

    fun failureOrNull(): F? {
        return failure
    }

    fun failureOrThrow(): F {
        return requireNotNull(failure)
    }
}
