/*
 * Predicate that thins PTZ events using a counter in a caller-owned IntRef, so the count persists
 * across calls.
 */
package com.pelriza.searchlight.view

import com.pelriza.searchlight.model.video.PTZ
import kotlin.jvm.internal.Ref

internal class MotionEventFrequencyFilter(private val frequencyLimiter: Ref.IntRef) : (PTZ) -> Boolean {
    // lets only every fifth event through
    override fun invoke(it: PTZ): Boolean {
        // The old value is tested before incrementing: counts 0 and 5 pass, and 1–4 are dropped.
        return (frequencyLimiter.element++)%5 == 0
    }

}
