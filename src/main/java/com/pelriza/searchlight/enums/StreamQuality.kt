/*
 * Three stream quality levels with integer resolution hints of 4, 2 and 1.
 */
package com.pelriza.searchlight.enums

enum class StreamQuality(val resolutionHint: Int) {
    HIGH (4),
    MEDIUM(2),
    LOW(1)
}
