package com.pelriza.searchlight.utils

import android.annotation.SuppressLint
import android.content.Context

import com.pelriza.searchlight.model.react.device.TimeZoneInfo
import com.pelriza.searchlight.model.resource.TimezoneInfo
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.util.json.getGson

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

/**
 * All formatters live in a shared companion object and SimpleDateFormat is not thread-safe, so
 * calls from several threads at once can garble output.
 */
@SuppressLint("SimpleDateFormat")
class DateTools {

    /**
     *  Format a UTC timestamp for display. This method uses a DVR object to apply a timezone bias.
     */
    fun formatTimeSingleVideo(millis: Long, context: Context?, droppedDVR: DVR?): String {
        // The bias is zoneBias minutes times 60000; a zoneBias of 300 gives 18,000,000 ms, and
        // subtracting it shifts the instant so the UTC formatter prints DVR-local wall time.
        val bias = getTimezoneBias(droppedDVR, context)
        val bizznass = millis - bias
        val localTime = SINGLE_VIDEO_FORMATTER.format(bizznass)
        return localTime
    }

    /**
     *  NON-Biasing format method, formats the timestamp as is.
     */
    fun formatTimeSingleVideoNoBias(millis: Long): String {
        return SINGLE_VIDEO_FORMATTER.format(millis)
    }

    /**
     *  Adjust a time that does take into account timezone bias to standard time
     */
    fun standardBiasTime(biasedTime: Long, droppedDVR: DVR?, context: Context): Long {
        val bias = getTimezoneBias(droppedDVR, context)
        return biasedTime - bias
    }

    /**
     * Short Format for video grid.
     */
    fun formatVideoGridShort(millis: Long, context: Context?, droppedDVR: DVR?): String {
        val bias = getTimezoneBias(droppedDVR, context)
        return VIDEO_GRID_SHORT_FORMATTER.format(millis - bias)
    }

    /**
     * Long format for video grid.
     */
    fun formatVideoGridLong(millis: Long, context: Context?, droppedDVR: DVR?): String {
        val bias = getTimezoneBias(droppedDVR, context)
        return VIDEO_GRID_LONG_FORMATTER.format(millis - bias)
    }

    /**
     *  Formats a date in the SOAP date format with the DVR's timezone bias added.
     */
    fun formatTimeArchive(date: Date, droppedDVR: DVR?, context: Context): String {
        val bias = getTimezoneBias(droppedDVR, context)
        // This adds the bias, the opposite sign to the display methods, so a DVR-local display
        // time goes back to the DVR's own clock for the request.
        return SOAP_DATE_FORMATTER.format(date.time + bias)
    }

    /**
     * [formatTimeArchiveUnbiased] is the UTC version of [formatTimeArchive]
     * It does not take into account the bias
     *
     * It is used for when we do not want to create a UTC biased time. BE VERY CAREFUL WHEN USING THIS
     * For times that need the bias, use [getBiasedUTCTimeMillis]
     */
    fun formatTimeArchiveUnbiased(date: Date): String {
        // SOAP_TRANS_DATE_FORMATTER is pinned to GMT, unlike SOAP_DATE_FORMATTER, which uses the
        // device default zone, so this string is the same on every device.
        return SOAP_TRANS_DATE_FORMATTER.format(date.time)
    }

    /**
     * Converts a local time to UTC and removes the DVR's timezone bias.
     */
    fun getBiasedUTCTimeMillis(localTime: Long, context: Context?, droppedDVR: DVR?): Long {
        val bias = getTimezoneBias(droppedDVR, context)
        // localToUTC runs first so the device offset is removed before the DVR bias; both are
        // plain subtractions, so they could come in either order.
        val timeUTC = localToUTC(localTime) - bias
        return timeUTC
    }

    /**
     * Checks if a date is in daylight savings time for the given timezone info.
     */
    fun isDaylightSavingTime(date: Date, timezoneInfo: TimezoneInfo?, context: Context?): Boolean {
        if (timezoneInfo == null) {
            return false
        }
        // The " (standard)" suffix is stripped before lookup because the asset keys are bare zone
        // names.
        val map = getFullZone(timezoneInfo.standardName.replace(STANDARD_SUFFIX, "", false), context)
        Timber.w("Full zone is: ${map.contentToString()}")
        var matched: String? = null
        // The first available ZoneId containing any candidate as a substring wins, and later hits
        // are ignored, so the result depends on set iteration order.
        map?.forEach { zone ->
            ZoneId.getAvailableZoneIds().forEach { id ->
                if (id.contains(zone) && matched == null) {
                    Timber.d("Matched final zone: $id")
                    matched = id
                }
            }
        }

        Timber.w("Final matched ZoneId is: $matched")

        return if (matched != null) {
            val timeZone = ZoneId.of(matched)
            val zoneRules = timeZone.rules
            val isDaylightSavings = zoneRules.isDaylightSavings(Instant.ofEpochMilli(date.time))
            Timber.i("isDaylightSavings: $isDaylightSavings")

            isDaylightSavings
        } else {
            false
        }
    }

    /**
     * Same as above but takes in a TimeZoneInfo react model instead
     */
    fun isDaylightSavingTime(date: Date, timezoneInfo: TimeZoneInfo, context: Context?): Boolean {
        // This overload has no null guard, so timezoneInfo must be non-null here.
        val map = getFullZone(timezoneInfo.standardName.replace(STANDARD_SUFFIX, "", false), context)
        Timber.w("Full zone is: ${map.contentToString()}")
        var matched: String? = null
        map?.forEach { zone ->
            ZoneId.getAvailableZoneIds().forEach { id ->
                if (id.contains(zone) && matched == null) {
                    Timber.d("Matched final zone: $id")
                    matched = id
                }
            }
        }

        Timber.w("Final matched ZoneId is: $matched")

        return if (matched != null) {
            val timeZone = ZoneId.of(matched)
            val zoneRules = timeZone.rules
            val isDaylightSavings = zoneRules.isDaylightSavings(Instant.ofEpochMilli(date.time))
            Timber.i("isDaylightSavings: $isDaylightSavings")

            isDaylightSavings
        } else {
            false
        }
    }

    /**
     * Looks up the zone ids for a zone name, falling back to the entry whose zone ids contain the name.
     */
    private fun getFullZone(displayName: String, context: Context?): Array<String>? {
        // context is force-unwrapped, so a null context throws here even though the parameter is
        // nullable.
        val map = parseZones(context!!)
        var matched: Array<String>? = map[displayName]

        var revMatch: Array<String>? = null
        // No break follows a hit, so if several entries list the name, the last one visited in
        // HashMap order is kept.
        map.values.forEach { zone ->
            if (zone.any { it.trim() == displayName.trim() }) {
                revMatch = zone
            }
        }

        Timber.d("Matched zone: ${matched.contentToString()} vs reverse matched zone: ${revMatch.contentToString()}")

        // A direct key hit always beats the reverse match.
        if (matched == null) {
            matched = revMatch
        }
        return matched
    }

    /**
     * Reads the zone to zone ids mapping from the bundled json asset.
     */
    private fun parseZones(context: Context): HashMap<String, Array<String>> {
        val inputStream = context.assets.open("helpers_time_windowszones.json")
        // available() is taken as the full file size and one read() fills the buffer; a short read
        // leaves trailing zero bytes.
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()

        // The bytes are decoded with the platform default charset.
        val text = String(buffer)
        val mapZones = getGson().fromJson(text, Array<MapZone>::class.java)

        val map = HashMap<String, Array<String>>()
        mapZones.forEach {
            val list = mutableListOf<String>()
            // zoneId holds space-separated ids; a null zoneId gives an empty list.
            it.zoneId?.split(" ")?.forEach { zone -> list.add(zone) }

            // Entries sharing a zone name are merged without duplicates, and a null zone is stored
            // under the empty-string key.
            if (map[it.zone ?: ""] != null) map[it.zone ?: ""]?.forEach { zone ->
                if (!list.contains(zone)) {
                    list.add(zone)
                }
            }

            map[it.zone ?: ""] = list.toTypedArray()
        }
        return map
    }
    /**
     *  Returns the timezone bias in milliseconds of the given DVR, or of the global DVR if none is given.
     */
    private fun getTimezoneBias(droppedDVR: DVR?, context: Context?): Int {
        // Int arithmetic is used, so a zoneBias past about 35,791 minutes would overflow.
        return (droppedDVR ?: UserPreferencesHelper.retrieveGlobalDVR(context)).zoneBias * SIXTY_SEC_MILLIS
    }

    /**
     * Translates milliseconds in local time to milliseconds in UTC.
     */
    private fun localToUTC(time: Long): Long {
        try {
            val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
            val localTime = Date(time)

            // Convert Local Time to UTC
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // The UTC-formatted wall clock is parsed back in the default zone; with the device at
            // UTC+2, 12:00 UTC formats as 12:00 and parses to 10:00 UTC, so the result is time
            // minus the device offset.
            val utcDate = SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(sdf.format(localTime))

            // A null parse result falls back to the input unchanged, and so does any exception
            // below.
            return utcDate?.time ?: time.also {
                Timber.w("Time $time not transformed to UTC - utcDate was $utcDate.")
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to convert from local to UTC")
        }

        return time
    }

    companion object {
        const val STANDARD_SUFFIX = " (standard)"
        const val SIXTY_SEC_MILLIS = 60000

        /**
         * "GMT" and "UTC" have the same zero offset, so UTC here is zero-offset for every
         * formatter that uses it.
         */
        val UTC: TimeZone = TimeZone.getTimeZone("GMT")
        val SOAP_DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        val SOAP_TRANS_DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply {
                    timeZone = UTC
                }

        val SINGLE_VIDEO_FORMATTER = SimpleDateFormat("dd MMM yyyy 'at' hh:mm:ss aa", Locale.US)
                .apply {
                    timeZone = UTC
                }
        val SHARE_TIME_FORMATTER = SimpleDateFormat("MMM dd yyyy hh:mm:ss aa", Locale.US)
                .apply {
                    timeZone = UTC
                }

        /**
         * Date formatting for titles in the video grids (8 chars)
         */
        val VIDEO_GRID_SHORT_FORMATTER = SimpleDateFormat("MM/dd/yy", Locale.US)
                .apply {
                    timeZone = UTC
                }

        /**
         * Date formatting long version for titles in video grids
         */
        val VIDEO_GRID_LONG_FORMATTER = SimpleDateFormat("dd MMM yyyy 'at' hh:mm:ss aa", Locale.US)
                .apply {
                    timeZone = UTC
                }

        val ZONE_FORMATTER = SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.US)
                .apply {
                    timeZone = UTC
                }
    }
}
