/*
 * The subject is wrapped with toSerialized, so onNext calls from several threads reach subscribers
 * one at a time.
 */
package com.pelriza.searchlight.relays

import com.pelriza.searchlight.relays.events.VideoGridEvent

import io.reactivex.subjects.PublishSubject

class VideoGridEventBus {

    companion object {
        val BUS = PublishSubject.create<VideoGridEvent>().toSerialized()
    }
}
