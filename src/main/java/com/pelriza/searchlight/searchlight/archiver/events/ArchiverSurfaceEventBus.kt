/*
 * Relays surface lifecycle changes of archiver items through one process-wide subject.
 */
package com.pelriza.searchlight.searchlight.archiver.events

import io.reactivex.subjects.PublishSubject

class ArchiverSurfaceEventBus {

    /**
     * A surface change of the archiver item at adapterPosition.
     */
    data class Event(val type: EventType, val adapterPosition: Int)

    enum class EventType {
        CREATED,
        CHANGED,
        DESTROYED
    }

    companion object {
        /**
         * A PublishSubject keeps nothing, so a subscriber sees only the events sent after it
         * subscribes.
         */
        val BUS = PublishSubject.create<Event>()
    }
}
