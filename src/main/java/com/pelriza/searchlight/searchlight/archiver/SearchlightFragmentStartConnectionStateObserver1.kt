/*
 * Singleton callback taking a position and a nullable Date, ignoring both arguments.
 */
package com.pelriza.searchlight.searchlight.archiver

import java.util.Date

// No-op callback.
internal object SearchlightFragmentStartConnectionStateObserver1 : Function2<Int, Date?, Unit> {
    override fun invoke(position: Int, date: Date?) {
    }
}
