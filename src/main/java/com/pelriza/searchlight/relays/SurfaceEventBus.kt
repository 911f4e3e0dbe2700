/*
 * A plain, unserialized PublishSubject for SurfaceEvent values, so calls to onNext from several
 * threads must not overlap.
 */
package com.pelriza.searchlight.relays

import com.pelriza.searchlight.video_access.singlevideo.SurfaceEvent

import io.reactivex.subjects.PublishSubject

class SurfaceEventBus {

    companion object {
        val instance: PublishSubject<SurfaceEvent> = PublishSubject.create()
    }
}
