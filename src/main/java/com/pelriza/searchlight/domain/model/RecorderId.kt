package com.pelriza.searchlight.domain.model

/** The unique id of a recorder */
@JvmInline
value class RecorderId(val value: String)
