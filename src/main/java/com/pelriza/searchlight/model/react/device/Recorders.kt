/*
 * Maps a recorder entry from a device topology message and converts it into a DVR. The first
 * listed address gives the host, the local zone supplies the HTTPS port, and the time zone info
 * gives the offset. A successful conversion is also stored through the preferences helper and
 * added to the DVR map before it is returned.
 */
package com.pelriza.searchlight.model.react.device

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.DateTools

import java.util.Date

import timber.log.Timber

data class Recorders(
        @SerializedName("deviceView") var deviceView: DeviceView,
        @SerializedName("devices") var devices: ArrayList<Devices>) {

    fun toDVRObject(context: Context?): DVR? {
        // Returns null when the address list is empty or missing.
        val dvrAddress = deviceView.IPAddresses?.IPAddresses?.firstOrNull() ?: return null
        // Missing address zones, a missing local zone or a missing port all fall back to 443.
        val httpsPort: Int = deviceView.addressZones?.localZone?.httpsPort ?: 443
        Timber.i("DVR id: ${deviceView.id}, address: $dvrAddress, port: $httpsPort")

        deviceView.timeZoneInfo?.let { tzInfo ->

            val tzBias = tzInfo.zoneBias
            val tzDylBias = tzInfo.daylightBias
            val tzStdBias = tzInfo.standardBias
            val isDaylightSavingTime = DateTools().isDaylightSavingTime(Date(System.currentTimeMillis()), tzInfo, context)

            Timber.d("TimeZoneBias: $tzBias, daylightBias: $tzDylBias, isDaylight? $isDaylightSavingTime")

            val dvr: DVR = DVR(id = deviceView.id,
                    addresses = getMatchingDVRAddresses(deviceView.IPAddresses),
                    address = dvrAddress.split(":").first().trim(),
                    port = httpsPort.toString(),
                    zoneBias = tzBias + (if (isDaylightSavingTime) tzDylBias else tzStdBias))

            UserPreferencesHelper.persistGlobalDVR(dvr, context)
            UserPreferencesHelper.persistGlobalDVRs(arrayOf(dvr), context)
            CommandUtils().updateDVRMap(dvr, context)

            return dvr
        }

        // Reached when timeZoneInfo is null; nothing is persisted in that case.
        return null
    }

}

/**
 * Duplicate address and port pairs collapse into one set entry.
 */
internal fun getMatchingDVRAddresses(ipAddresses: IPAddresses): Set<Pair<String, Int>> {
    val set = mutableSetOf<Pair<String, Int>>()
    // Each entry is "address" or "address:port"
    for (addrAndPort in ipAddresses.IPAddresses) {
        val split = addrAndPort.split(":")
        val address = split.firstOrNull()?.trim()
        // "host" and "host:abc" both get port 443.
        val port = getPortOrDefault(split.getOrNull(1))

        if (address != null) set.add(Pair(address, port))
    }
    return set
}

private fun getPortOrDefault(string: String?): Int {
    val result = kotlin.runCatching { string?.let { Integer.parseInt(it) } }.getOrNull()
    return result ?: 443
}
