/*
 * Maps each Long to an Observable that emits that single value and then completes, for use with
 * flat-map style operators.
 */
package com.pelriza.searchlight.view.grid

import io.reactivex.Observable
import io.reactivex.ObservableSource

private object NullPacketsMapper : (Long) -> ObservableSource<out Long> {

    override fun invoke(it: Long): ObservableSource<out Long> {
        return Observable.create<Long> { emitter ->
            emitter.onNext(it)
            emitter.onComplete()
        }
    }
}
