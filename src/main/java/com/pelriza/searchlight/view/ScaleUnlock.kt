package com.pelriza.searchlight.view

import kotlinx.coroutines.delay

// Releases the scale lock shortly after a scale gesture ends.
internal suspend fun unlockScale(view: SingleVideoView) {
    // The lock stays set for 500 ms after the gesture, so a trailing event does not act as a new
    // gesture.
    delay(500L)
    view.scaleLock.set(false)
}
