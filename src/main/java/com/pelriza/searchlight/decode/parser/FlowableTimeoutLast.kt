package com.pelriza.searchlight.decode.parser

import io.reactivex.Flowable
import io.reactivex.FlowableSubscriber
import io.reactivex.FlowableTransformer
import io.reactivex.Scheduler
import io.reactivex.internal.disposables.SequentialDisposable
import io.reactivex.internal.subscriptions.DeferredScalarSubscription
import io.reactivex.subscribers.SerializedSubscriber

import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Emits only the last item of [source], when it completes or when [timeout] passes with no new
 * item (counted from the subscription instead if [fromStart]); a timeout cancels the source. As a
 * transformer, [source] is null and [apply] gives the upstream.
 */
class FlowableTimeoutLast<T>(
    private val source: Publisher<T>?,
    private val timeout: Long,
    private val unit: TimeUnit,
    private val scheduler: Scheduler,
    private val fromStart: Boolean
) : Flowable<T>(), FlowableTransformer<T, T> {

    override fun apply(upstream: Flowable<T>): Publisher<T> =
        FlowableTimeoutLast(upstream, timeout, unit, scheduler, fromStart)

    override fun subscribeActual(s: Subscriber<in T>) {
        source?.subscribe(LastSubscriber(SerializedSubscriber(s)))
    }

    private inner class LastSubscriber(downstream: Subscriber<in T>) :
        DeferredScalarSubscription<T>(downstream), FlowableSubscriber<T> {

        private val worker = scheduler.createWorker()
        private val timer = SequentialDisposable()
        private val last = AtomicReference<T?>()

        /** Items seen so far; Long.MIN_VALUE once the sequence has ended one way or another. */
        private val index = AtomicLong()
        private var upstream: Subscription? = null

        override fun onSubscribe(s: Subscription) {
            upstream = s
            downstream.onSubscribe(this)
            scheduleTimeout(0L)
            s.request(Long.MAX_VALUE)
        }

        override fun onNext(t: T) {
            // From the start the deadline stays put; otherwise each item moves it.
            val current = if (fromStart) index.get() else index.incrementAndGet()
            if (current < 0L) return
            last.set(t)
            if (!fromStart) scheduleTimeout(current)
        }

        private fun scheduleTimeout(expected: Long) {
            timer.update(worker.schedule({
                if (index.compareAndSet(expected, Long.MIN_VALUE)) {
                    upstream?.cancel()
                    emitLast()
                }
            }, timeout, unit))
        }

        override fun onError(t: Throwable) {
            if (index.getAndSet(Long.MIN_VALUE) != Long.MIN_VALUE) {
                last.set(null)
                downstream.onError(t)
                worker.dispose()
            }
        }

        override fun onComplete() {
            if (index.getAndSet(Long.MIN_VALUE) != Long.MIN_VALUE) emitLast()
        }

        private fun emitLast() {
            val item = last.getAndSet(null)
            if (item != null) complete(item) else downstream.onComplete()
            worker.dispose()
        }

        // The base class is an AtomicInteger, whose Number conversions Kotlin asks for.
        override fun toByte(): Byte = get().toByte()
        override fun toShort(): Short = get().toShort()

        override fun cancel() {
            super.cancel()
            if (index.getAndSet(Long.MIN_VALUE) != Long.MIN_VALUE) {
                upstream?.cancel()
                worker.dispose()
                last.set(null)
            }
        }
    }
}
