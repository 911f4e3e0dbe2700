/*
 * An RxJava transformer, meant for compose, that thins a Flowable with throttleLatest.
 */
package com.pelriza.searchlight.decode.parser

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Scheduler
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

/**
 * Emits the latest item of each [timeout] window (RxJava's throttleLatest) on [scheduler]; with
 * [emitLast] the item pending when the upstream completes is emitted too. Applied to [source] if
 * given, otherwise to the upstream.
 */
class FlowableTimeoutLast<T>(
    private val source: Flowable<T>?,
    private val timeout: Long,
    private val unit: TimeUnit,
    private val scheduler: Scheduler,
    private val emitLast: Boolean
) : FlowableTransformer<T, T> {

    /**
     * A non-null source replaces the upstream entirely, so the Flowable that compose was called on
     * is then ignored. The first item passes at once, and later ones at most once per window.
     */
    override fun apply(upstream: Flowable<T>): Publisher<T> =
        (source ?: upstream).throttleLatest(timeout, unit, scheduler, emitLast)
}
