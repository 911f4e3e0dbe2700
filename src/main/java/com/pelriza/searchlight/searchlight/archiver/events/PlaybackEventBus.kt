/*
 * Carries playback button presses and overlay toggles to archiver items through one shared
 * subject.
 */
package com.pelriza.searchlight.searchlight.archiver.events

import io.reactivex.subjects.PublishSubject

class PlaybackEventBus {

    /**
     * PLAY and PAUSE set the speed; REWIND and FORWARD step it (see ArchiverUtils).
     */
    enum class EventType {
        PLAY,
        PAUSE,
        REWIND,
        FORWARD,
        RESET,
        DISCONNECT,
        DISPLAY_OVERLAY,
        HIDE_OVERLAY
    }

    companion object {
        /**
         * Shared by every archiver item; each one keeps only the events for its own position.
         */
        val PLAYBACK_BUS = PublishSubject.create<PlaybackEvent>()
    }
}
