/*
 * Mutable holder for a surface event's type, an optional date, and a position defaulting to -1.
 */
package com.pelriza.searchlight.video_access.singlevideo

import com.pelriza.searchlight.relays.events.SurfaceEventType
import java.util.Date

class SurfaceEvent(
    var type: SurfaceEventType,
    var date: Date? = null,
    var position: Int = -1
)
