/*
 * Relays string pairs for screenshot sharing to present subscribers, without replay.
 */
package com.pelriza.searchlight.relays

import io.reactivex.subjects.PublishSubject

class ScreenshotShareEventBus {

    companion object {
        val instance = PublishSubject.create<Pair<String, String>>()
    }
}
