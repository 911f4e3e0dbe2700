package com.pelriza.searchlight.video

/**
 * Speeds step through powers of two, capped at 32; e.g. -4 gives -2, -1 gives 1, 16 gives 32.
 */
private fun Int.forward(): Int = when {
    this < -1 -> this / 2 // slow down backwards
    this == -1 || this == 0 -> 1 // start playing forwards
    else -> minOf(this * 2, 32) // speed up
}

/**
 * Mirror of forward: 4 gives 2, 1 gives -1, -16 gives -32.
 */
private fun Int.backward(): Int = when {
    this > 1 -> this / 2 // slow down forwards
    this == 1 || this == 0 -> -1 // start playing backwards
    else -> maxOf(this * 2, -32) // speed up
}
