package com.pelriza.searchlight.error_handling

import io.reactivex.subjects.PublishSubject

/**
 * Class used for subscription to error events
 */
object ErrorEventBus {
    /**
     * A PublishSubject delivers only errors emitted after subscription; earlier ones are not
     * replayed.
     */
    val INSTANCE: PublishSubject<Throwable> = PublishSubject.create()
}
