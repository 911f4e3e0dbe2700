/*
 * Shares the chosen stream quality, starting at HIGH, and whether camera info is shown, starting
 * true, as mutable flows.
 */
package com.pelriza.searchlight.video

import com.pelriza.searchlight.domain.model.StreamQuality
import kotlinx.coroutines.flow.MutableStateFlow

object MoreMenuBinder {
    val streamQualityFlow = MutableStateFlow(StreamQuality.HIGH)
    val isCameraInfoVisibleFlow = MutableStateFlow(true)
}
