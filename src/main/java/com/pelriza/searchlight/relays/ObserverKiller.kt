/*
 * A shared PublishSubject that carries CONNECTION_STATE signals only to observers already
 * subscribed.
 */
package com.pelriza.searchlight.relays

import io.reactivex.subjects.PublishSubject

class ObserverKiller {

    enum class Type {
        CONNECTION_STATE
    }

    companion object {
        val KILLER_BUS = PublishSubject.create<Type>()
    }
}
