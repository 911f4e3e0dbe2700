/*
 * Publishes typed updates, of which DVR is the only type, to current subscribers.
 */
package com.pelriza.searchlight.searchlight.archiver.events

import io.reactivex.subjects.PublishSubject

class UpdateEventBus {

    enum class EventType {
        DVR
    }

    companion object {
        val UPDATE_BUS = PublishSubject.create<UpdateEvent>()
    }
}
