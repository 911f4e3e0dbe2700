/*
 * Holds mutable time zone settings: an auto-adjust flag, a zone bias, and a name, date and bias
 * each for standard and daylight time. Every field defaults to false, zero or empty.
 */
package com.pelriza.searchlight.model.resource

class TimezoneInfo(
    var autoAdjust: Boolean = false,
    var zoneBias: Int = 0,
    var standardName: String = "",
    var standardDate: String = "",
    var standardBias: Int = 0,
    var daylightName: String = "",
    var daylightDate: String = "",
    var daylightBias: Int = 0
) {
    override fun toString(): String {
        return "TimezoneInfo [autoAdjust: $autoAdjust, zoneBias: $zoneBias, standardName: $standardName, standardDate: $standardDate, standardBias: $standardBias" + "daylightName: $daylightName, daylightDate: $daylightDate, daylightBias: $daylightBias]"
    }
}
