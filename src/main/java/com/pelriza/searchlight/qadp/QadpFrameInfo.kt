/*
 * Sealed outcome of a frame check: unknown, invalid, or valid with a size.
 */
package com.pelriza.searchlight.qadp

sealed interface QadpFrameInfo {
    object Unknown : QadpFrameInfo
    object Invalid : QadpFrameInfo
    data class Valid(val size: Int) : QadpFrameInfo
}
