package com.pelriza.searchlight.domain.model

import java.util.Date

/** The position of streaming */
sealed interface StreamPosition {

    /** Live streaming */
    object Live : StreamPosition

    /** Archived streaming from the given UTC date */
    data class Archive(val utcDate: Date) : StreamPosition
}
