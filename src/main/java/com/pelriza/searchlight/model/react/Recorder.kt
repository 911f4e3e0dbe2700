/*
 * Models one recorder from a topology and turns it into a DVR for the app. toDVRObject picks an
 * address and a port from several fields of the device view in a fixed order of preference. It
 * then works out the current time zone bias and persists the result before returning it. The
 * private helpers supply the preferred address and port. The address helper also reads the current
 * server from the database, so it can only try that match when given a non-null context.
 */
package com.pelriza.searchlight.model.react

import android.content.Context

import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.resource.DeviceView
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import com.pelriza.searchlight.utils.CommandUtils
import com.pelriza.searchlight.utils.DateTools

import timber.log.Timber

class Recorder
(
    /**
     *  Key value used to identify the corresponding Recorders across topologies
     */
    var id: String,
    var connectState: String,
    var deviceView: DeviceView,
    var deviceToken: String?,
    var devices: Array<Device>

)
{
    override fun toString(): String {
        // Shows the first user address zone's address and https port, falling back to the primary
        // address and "443", and whichever time zone info field is set.
        return "Recorder [id ${id}, address: ${deviceView.userAddressZones?.firstOrNull()?.address ?: deviceView.primaryAddress}, port:" +
                "${deviceView.userAddressZones?.firstOrNull()?.httpsPort ?: "443" }\n" +
                "${deviceView.timezoneInfo ?: deviceView.timeZoneInfo};\n" +
                "Devices: ${devices.contentDeepToString()};\n" +
                "DeviceView.connectState: ${deviceView.connectState}]"
    }

    fun isOffline(): Boolean {
        // Compares case-insensitively, so "Offline" also counts; it reads the device view's state,
        // not this recorder's own connectState.
        return deviceView.connectState.equals("offline", true)
    }

    fun toDVRObject(context: Context?): DVR?{
        var dvrPort: String? = null
        var dvrAddress: String? = null
        val ipAddresses = this.deviceView.primaryAddress
                ?.takeIf { it.contains(":") }
                ?.split(":")
                ?.also {
                    dvrAddress = it.first()
                    dvrPort = it.last()
                }
        // Address order: a first-octet match against the current server, the first user address
        // zone, the registration host, the primary-address host, then the whole primary address.
        dvrAddress = getMatchingDVRAddress(this.deviceView, context) ?: dvrAddress ?: this.deviceView.primaryAddress
        // Port order: the first user zone's https port, the registration port, the primary-address
        // port, then "443".
        dvrPort = getMatchingDVRPort(this.deviceView) ?: dvrPort ?: "443"
        Timber.i("DVR id: $id, address: $dvrAddress, port: $dvrPort")

        val activeTimezoneInfo = this.deviceView.timezoneInfo ?: this.deviceView.timeZoneInfo
        // Without an address or any time zone info, no DVR is built and nothing is persisted.
        if (dvrAddress != null && activeTimezoneInfo != null) {
            val timezoneBias = activeTimezoneInfo.zoneBias
            val daylightBias = activeTimezoneInfo.daylightBias
            val standardBias = activeTimezoneInfo.standardBias
            val isDaylightSavings = DateTools().isDaylightSavingTime(java.util.Date(System.currentTimeMillis()), activeTimezoneInfo, context)

            Timber.d("TimeZoneBias: $timezoneBias, daylightBias: $daylightBias, isDaylight? $isDaylightSavings")

            return DVR(id,
                    getMatchingDVRAddresses(this.deviceView),
                    address = dvrAddress!!,
                    port = dvrPort!!,
                    zoneBias = timezoneBias + if (isDaylightSavings) {
                        daylightBias
                    } else {
                        standardBias
                    },
                    name = deviceView.name ?: "").also {
                        // Saves the DVR both as the single global one and as a one-element list,
                        // then updates the command map, all before it is returned.
                        UserPreferencesHelper.persistGlobalDVR(it, context)
                        UserPreferencesHelper.persistGlobalDVRs(arrayOf(it), context)

                CommandUtils().updateDVRMap(it, context)
            }
        }
        else {
            return null
        }

    }

    private fun getMatchingDVRAddress(deviceView: DeviceView?, context: Context?): String?{
        var matchingDvrAddress: String? = null
        // An address matches when its first dot-separated part equals that of the current server's
        // ip address; the last match wins, and the server is looked up again for each address.
        deviceView?.ipAddresses?.forEach { address ->
            context?.let {
                val ips = address?.split(".")
                val ai = SLDatabase.getDatabase(it).serverDao().getCurrentServer(true)?.let { server ->
                    server?.ipAddress?.split(".")
                }

                ai?.let { aiAddress ->
                    if (ips?.get(0) == aiAddress[0]) {
                        Timber.w("Got match for DVR address: $address")
                        matchingDvrAddress = address
                    }
                }
            }
        }

        if (matchingDvrAddress == null) {
            Timber.i("Trying userAddressZones! ${deviceView?.userAddressZones?.firstOrNull()?.address}")
            matchingDvrAddress = deviceView?.userAddressZones?.firstOrNull()?.address
        }
        if (matchingDvrAddress == null) {
            Timber.i("Trying registrationAddress! ${deviceView?.userAddressZones?.firstOrNull()?.address}")
            matchingDvrAddress = deviceView?.registrationAddress?.split(":")?.first()
        }
        return matchingDvrAddress
    }

    private fun getMatchingDVRPort(deviceView: DeviceView?): String?{
        var matchingDvrPort: String? = null
        Timber.i("Trying userAddressZones! ${deviceView?.userAddressZones?.firstOrNull()?.httpsPort}")
        matchingDvrPort = deviceView?.userAddressZones?.firstOrNull()?.httpsPort
        if (matchingDvrPort == null) {
            Timber.i("Trying registrationAddress! ${deviceView?.registrationAddress}")
            val portString = deviceView?.registrationAddress?.split(":")
            // A registration address without a colon splits into one part, so the port stays null
            // and the caller falls back.
            if (portString != null && portString.size >= 2) {
                matchingDvrPort = portString[1]
            }
        }
        return matchingDvrPort
    }
}
