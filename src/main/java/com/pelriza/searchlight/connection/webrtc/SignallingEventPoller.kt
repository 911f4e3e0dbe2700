package com.pelriza.searchlight.connection.webrtc

import io.reactivex.Observable
import io.reactivex.ObservableSource
import org.json.JSONObject

/**
 * Drains at most one queued message per tick; a tick with an empty queue emits nothing and
 * completes.
 */
internal object SignallingEventPoller : (Long) -> ObservableSource<out JSONObject> {
    // Emits the next queued signalling message, or nothing when the queue is empty
    override fun invoke(l: Long): ObservableSource<out JSONObject> {
        val event = SignallingMessagesHelper.signallingEmissionQueue.poll()
        if (event != null) {
            return Observable.fromCallable { event }
        }
        return Observable.empty()
    }
}
