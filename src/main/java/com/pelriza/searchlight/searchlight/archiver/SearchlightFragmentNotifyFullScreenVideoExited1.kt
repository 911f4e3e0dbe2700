/*
 * Suspends the calling coroutine for 500 ms, then publishes FULL_SCREEN_VIDEO_OFF to the shared
 * ArchiverUIBus subject.
 */
package com.pelriza.searchlight.searchlight.archiver

import com.pelriza.searchlight.view.archiver.ArchiverUIBus
import kotlinx.coroutines.delay

internal suspend fun SearchlightFragmentNotifyFullScreenVideoExited1() {
    delay(500)
    ArchiverUIBus.ARCHIVER_UI_BUS.onNext(ArchiverUIBus.ArchiverUIAction.FULL_SCREEN_VIDEO_OFF)
}
