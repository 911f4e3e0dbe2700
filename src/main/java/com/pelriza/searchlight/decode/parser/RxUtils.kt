package com.pelriza.searchlight.decode.parser

import com.pelriza.searchlight.qadp.QadpFrame

import io.reactivex.FlowableTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.annotations.BackpressureKind
import io.reactivex.annotations.BackpressureSupport
import io.reactivex.annotations.SchedulerSupport
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.ObjectHelper

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

object RxUtils {

    /**
     * Performs [action] once, on the first legacy frame that is a key frame.
     *
     * @param action Action to perform on the first key frame.
     *
     * @return Transformer which passes all items through unchanged.
     */
    fun <T> doUntilFirstKeyFrame(action: Consumer<in T>): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            val keyFrames = Ref.IntRef()
            // The counter limits the action to one run per subscription; non-legacy frames and
            // legacy frames without a packet are ignored.
            upstream.doOnNext { packet ->
                (packet as? QadpFrame.Legacy)?.rawDataPacket?.let { head ->
                    if (head.isKeyFrame && keyFrames.element == 0) {
                        action.accept(packet)
                        keyFrames.element++
                    }
                }
            }
        }
    }

    @BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
    @SchedulerSupport("custom")
    fun <T> timeoutLast(timeout: Long, unit: TimeUnit, scheduler: Scheduler): FlowableTransformer<T, T> {
        ObjectHelper.requireNonNull(unit, "unit is null")
        ObjectHelper.requireNonNull(scheduler, "scheduler is null")
        // Throws if unit or scheduler is null before building the transformer.
        return FlowableTimeoutLast(null, timeout, unit, scheduler, false)
    }
}
