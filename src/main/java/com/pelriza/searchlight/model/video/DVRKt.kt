@file:JvmName("DVRKt")

package com.pelriza.searchlight.model.video

import com.pelriza.searchlight.domain.model.Recorder
import com.pelriza.searchlight.domain.model.RecorderAddress
import com.pelriza.searchlight.domain.model.RecorderId
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Maps the [DVR] model to the Recorder domain model.
 */
fun DVR.toDomain(): Recorder = Recorder(
    id = RecorderId(id),
    addresses = addresses.map { (hostname, port) ->
        RecorderAddress(
            id = RecorderId(id),
            host = hostname,
            port = port,
        )
    }.toSet(),
    zoneBias = zoneBias.toDuration(DurationUnit.MINUTES),
    name = name,
)
