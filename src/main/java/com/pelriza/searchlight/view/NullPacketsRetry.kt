/*
 * Maps a Long to an Observable that, on each subscription, emits that same value once and
 * completes.
 */
package com.pelriza.searchlight.view

import io.reactivex.Observable
import io.reactivex.ObservableSource

internal object NullPacketsRetry : (Long) -> ObservableSource<out Long> {
    override fun invoke(value: Long): ObservableSource<out Long> {
        return Observable.create<Long> { it ->
            it.onNext(value)
            // Completing right after the single value means no error is ever emitted here.
            it.onComplete()
        }
    }

}
