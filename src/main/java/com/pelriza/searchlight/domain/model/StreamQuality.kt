/*
 * Three stream quality levels, declared so that ordinal and compareTo rank LOW below MEDIUM below
 * HIGH.
 */
package com.pelriza.searchlight.domain.model

enum class StreamQuality {
    LOW,
    MEDIUM,
    HIGH,
}
