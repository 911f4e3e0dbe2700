package com.pelriza.searchlight.searchlight.archiver.events

import com.pelriza.searchlight.model.video.CameraDevice

/**
 * A playback control for the archiver item at itemPosition, with the camera persisted there.
 */
class PlaybackEvent(
    val type: PlaybackEventBus.EventType,
    val itemPosition: Int,
    val cameraDevice: CameraDevice?
)
