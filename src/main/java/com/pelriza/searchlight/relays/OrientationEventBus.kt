/*
 * Publishes orientation values to current subscribers. lastOrientation starts as portrait and
 * changes only when callers assign it, and isLandscape reads that field rather than the subject.
 */
package com.pelriza.searchlight.relays

import android.content.res.Configuration

import io.reactivex.subjects.PublishSubject

class OrientationEventBus {

    companion object {
        val instance = PublishSubject.create<Int>()
        var lastOrientation: Int = Configuration.ORIENTATION_PORTRAIT

        fun isLandscape() = lastOrientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
