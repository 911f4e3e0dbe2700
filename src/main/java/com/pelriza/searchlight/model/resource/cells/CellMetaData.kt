/*
 * Holds per-cell display settings, mostly as nullable strings: a dewarping flag, text area layout,
 * crop edges and virtual pan, tilt and zoom. Its check methods turn these strings into booleans,
 * and toString shows only the crop and PTZ values.
 */
package com.pelriza.searchlight.model.resource.cells

class CellMetaData {
    var useDewarping: String? = null
    var deviceId: String? = null
    var channelId: String? = null
    var textAreaHeight: String? = null
    var textAreaTop: String? = null
    var textAreaFontSize: String? = null
    var textAreaDisplayPeriod: String? = null
    var cacheDisplayChannelName: String? = null
    var textAreaLeft: String? = null
    var textAreaWidth: String? = null
    var isTextAreaVisible: Boolean = false
    var cropBottom: String? = null
    var cropLeft: String? = null
    var cropTop: String? = null
    var cropRight: String? = null
    var virtualPan: String? = null
    var virtualTilt: String? = null
    var virtualZoom: String? = null
    var viewType: String? = null
    var encoderHint: String? = null
    var encoderMode: String? = null
    var metadataVisualizationCategories: Any? = null
    var cellid: String? = null

    override fun toString(): String {
        return "CROP - cropLeft: $cropLeft, cropTop: $cropTop, cropRight: $cropRight, cropBottom: $cropBottom\n" +
                "PTZ - virtualPan: $virtualPan, virtualTilt: $virtualTilt, virtualZoom: $virtualZoom"
    }

    /**
     * Returns true only when useDewarping is "true" in any letter case; null or any other text
     * gives false.
     */
    fun usesDewarping(): Boolean {
        return if (useDewarping == null) {
            false
        } else useDewarping.equals("true", ignoreCase = true)
    }

    // Values that are not numbers count as zero.
    fun hasValidCrop(): Boolean {
        // All four edges must be set and each must be above zero, so cropLeft "0" fails even when
        // the other three are "10".
        return if (cropBottom == null || cropLeft == null || cropTop == null || cropRight == null) {
            false
        } else (cropBottom?.toIntOrNull() ?: 0) > 0 && (cropLeft?.toIntOrNull() ?: 0) > 0 &&
                (cropTop?.toIntOrNull() ?: 0) > 0 && (cropRight?.toIntOrNull() ?: 0) > 0
    }

    /**
     * Checks only that pan, tilt and zoom are non-null; the text is not parsed, so empty strings
     * pass.
     */
    fun hasValidPTZ(): Boolean {
        return if (virtualPan == null || virtualTilt == null || virtualZoom == null) {
            false
        } else true
    }
}
