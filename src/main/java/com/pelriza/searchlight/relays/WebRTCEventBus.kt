/*
 * BUS is serialized and accepts emits from several threads, while AUTHENTICATE_BUS is a plain
 * subject whose emitters must call it one at a time. Neither replays events to late subscribers.
 */
package com.pelriza.searchlight.relays

import com.pelriza.searchlight.relays.events.WebRTCEvent

import io.reactivex.subjects.PublishSubject

class WebRTCEventBus {

    companion object {
        val BUS = PublishSubject.create<WebRTCEvent>().toSerialized()
        val AUTHENTICATE_BUS = PublishSubject.create<WebRTCEvent>()
    }
}
