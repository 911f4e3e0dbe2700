package com.pelriza.searchlight.searchlight.archiver.events

/**
 * An update of the given type; dataToParse holds the new value as JSON.
 */
class UpdateEvent(
    val type: UpdateEventBus.EventType,
    val dataToParse: String
)
