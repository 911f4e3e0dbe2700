/*
 * Immutable value grouping a recorder's id, name, set of addresses and a zoneBias duration.
 */
package com.pelriza.searchlight.domain.model

import kotlin.time.Duration

data class Recorder(
    val id: RecorderId,
    val addresses: Set<RecorderAddress>,
    val zoneBias: Duration,
    val name: String,
)
