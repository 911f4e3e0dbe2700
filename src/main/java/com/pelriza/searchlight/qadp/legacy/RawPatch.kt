package com.pelriza.searchlight.qadp.legacy

/**
 * A privacy patch as read from the frame metadata, each value in hundredths of a percent
 * (0..10000) of the frame size: left and top margins, the margin from the right edge, and the
 * height (bottom).
 */
class RawPatch(
    var left: Int,
    var top: Int,
    var right: Int,
    var bottom: Int
)
