/*
 * Immutable value holder for a QADP frame's shared fields: type, sequence, sizes, timestamps and
 * flags.
 */
package com.pelriza.searchlight.qadp

data class QadpCommonFrame(
    val type: Int,
    val sequenceNumber: Int,
    val metaSize: Int,
    val dataSize: Int,
    val realTimestamp: Long,
    val timestamp: Long,
    val flags: Int
)
