/*
 * Wraps an underlying Throwable so callers can signal a stream connection failure.
 */
package com.pelriza.searchlight.connection

class StreamConnectionError(var throwable: Throwable) : Throwable()
