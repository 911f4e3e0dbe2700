package com.pelriza.searchlight.enums

/**
 * Different formats of the time displayed in views.
 */

enum class TimeFormat {
    /**
     * Each value selects a time display format for a particular view layout.
     */
    VIDEO_GRID_SMALL,
    VIDEO_GRID_BIG,
    SINGLE_VIDEO,
    GRID_VIDEO,
    COMMON
}
