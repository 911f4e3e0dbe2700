/*
 * Codes for a positive dialog button; only BOTHER_METERED changes preferences.
 */
package com.pelriza.searchlight.enums

enum class PositiveActionCode {
    OK,
    BOTHER_METERED
}
