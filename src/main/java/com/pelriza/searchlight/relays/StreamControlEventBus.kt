/*
 * Relays stream control events, each paired with a string key, to subscribers present when the
 * event is sent.
 */
package com.pelriza.searchlight.relays

import com.pelriza.searchlight.enums.StreamControlEvent

import io.reactivex.subjects.PublishSubject

class StreamControlEventBus {

    companion object {
        val instance = PublishSubject.create<Pair<String, StreamControlEvent>>()
    }
}
