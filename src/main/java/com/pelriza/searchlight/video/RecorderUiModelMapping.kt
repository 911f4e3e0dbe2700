/*
 * Converts a domain Recorder to its Parcelable UI model and back. Each conversion copies the id,
 * name and addresses and stores the zone bias as whole milliseconds. The JvmName annotation sets
 * the Java-facing class name that holds these top-level functions.
 */
@file:JvmName("RecorderUiModelKt")

package com.pelriza.searchlight.video

import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderAddress
import com.pelriza.searchlight.domain.model.RecorderId
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The address list becomes a set, so two addresses with equal host and port collapse into one.
 */
fun Recorder.toUiModel(): RecorderUiModel {
    return RecorderUiModel(
        id = id.value,
        addresses = addresses.map { address ->
            RecorderUiModel.Address(
                host = address.host,
                port = address.port,
            )
        }.toSet(),
        zoneBias = zoneBias.inWholeMilliseconds,
        name = name,
    )
}

/**
 * Each address gets its id from this recorder's id, so the round trip rebuilds that link from
 * the UI model alone.
 */
fun RecorderUiModel.toDomain(): Recorder {
    return Recorder(
        id = RecorderId(id),
        addresses = addresses.map { address ->
            RecorderAddress(
                id = RecorderId(id),
                host = address.host,
                port = address.port
            )
        }.toSet(),
        zoneBias = zoneBias.toDuration(DurationUnit.MILLISECONDS),
        name = name,
    )
}
