/*
 * Resolves a network address and port for each DVR resource, builds DVR objects and persists them.
 * getMatchingDVRs walks the wrappers and asks getMatchingDVRAddress and getMatchingDVRPort for an
 * endpoint. It then hands both to processDVRRes, which computes a bias from timezone data, appends
 * a DVR to the caller's list and persists it. After the loop the list is reduced to the first DVR
 * per id, and that array is persisted as well.
 */
package com.pelriza.searchlight.utils

import android.content.Context
import com.pelriza.searchlight.base.BaseViewInterface
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.resource.ResourceWrapper
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import java.util.Date
import timber.log.Timber

class DVRUtils() {

    companion object {
        //----------------------------------------------------------------------//
        fun getMatchingDVRs(
            dvrWrappers: Array<ResourceWrapper>,
            dvrList: ArrayList<DVR>,
            viewInterface: BaseViewInterface
        ) {
            // Counts every wrapper, including ones skipped for having no address, so the index
            // logged by processDVRRes matches the position in dvrWrappers.
            var index = 0
            for (dvrRes in dvrWrappers) {
                val address = getMatchingDVRAddress(dvrRes, viewInterface)

                if (address != null) {
                    val port = getMatchingDVRPort(dvrRes)

                    // A null result means the resource or its id was null, so no DVR was added.
                    if (processDVRRes(dvrRes, port, address, viewInterface.context(), dvrList, index) == null) {
                        Timber.w("Could not find DVR address!")
                    }

                } else {
                    Timber.w("Could not find DVR address!")
                }
                ++index
            }

            // Keep only the first DVR for each id
            var filteredDVRs = ArrayList<DVR>()
            // dvrList may already hold entries from before this call, and processDVRRes appends to
            // it, so the filter covers old and new entries alike. Each DVR is compared against
            // every kept one.
            for (dvr in dvrList) {
                if (!filteredDVRs.any { uniqueDVR -> uniqueDVR.id == dvr.id }) {
                    filteredDVRs.add(dvr)
                }
            }

            Timber.d("Filtered out DVRs: $filteredDVRs")
            UserPreferencesHelper.persistGlobalDVRs(filteredDVRs.toArray(emptyArray<DVR>()), viewInterface.context())
        }

        //----------------------------------------------------------------------//
        fun processDVRRes(
            dvrWrapper: ResourceWrapper,
            dvrPort: String,
            dvrAddress: String,
            context: Context?,
            dvrList: ArrayList<DVR>,
            index: Int
        ): DVR? {
            Timber.i("DVR id: ${dvrWrapper.resource?.id}, port: $dvrPort, address: $dvrAddress")
            // When timezone info is missing, the defaults are 480 for zone bias, -60 for daylight
            // bias and 0 for standard bias.
            val timeZoneBias = dvrWrapper.resource?.deviceView?.timezoneInfo?.zoneBias ?: 480
            val daylightBias = dvrWrapper.resource?.deviceView?.timezoneInfo?.daylightBias ?: -60
            val standardBias = dvrWrapper.resource?.deviceView?.timezoneInfo?.standardBias ?: 0
            val timezoneInfo = dvrWrapper.resource?.deviceView?.timezoneInfo
            val dateTools = DateTools()
            val isDL = dateTools.isDaylightSavingTime(Date(System.currentTimeMillis()), timezoneInfo, context)
            Timber.d("${dvrWrapper.resource?.deviceView}")
            Timber.d("TimeZoneBias: $timeZoneBias, daylightBias: $daylightBias, isDaylight? $isDL")
            // The let block runs only when both resource and id are non-null. Otherwise the run
            // branch logs the failure and returns null.
            dvrWrapper.resource?.id?.toLong()?.toString()?.let {
                // parseInt throws if the port text is not numeric; getMatchingDVRPort's "443"
                // fallback is always numeric.
                val addresses = setOf(dvrAddress to Integer.parseInt(dvrPort))

                var newDVR = DVR(
                    it,
                    addresses,
                    dvrAddress,
                    dvrPort,
                    timeZoneBias + if (isDL) daylightBias else standardBias,
                    dvrWrapper.resource?.name ?: "",
                    isR5 = dvrWrapper.resource?.deviceView?.r5 == true
                )

                // The DVR is appended and persisted here, before getMatchingDVRs filters
                // duplicates, so a repeated id still passes through these calls.
                dvrList.add(newDVR)
                UserPreferencesHelper.persistGlobalDVR(newDVR, context)
                UserPreferencesHelper.persistGlobalDVRs(arrayOf(newDVR), context)
                CommandUtils().updateDVRMap(newDVR, context)
                return newDVR
            } ?: run {
                Timber.w("Failed to store and add the dvr at index $index, of wrapper $dvrWrapper")
                return null
            }
        }

        //----------------------------------------------------------------------//
        private fun getMatchingDVRAddress(
            dvrRes: ResourceWrapper,
            viewInterface: BaseViewInterface
        ): String? {
            var address: String? = null
            dvrRes.resource?.deviceView?.ipAddresses?.let {
                // The loop does not break, so when several IPs match, the last one wins. The
                // current server is looked up again for each IP.
                for (ip in it) {
                    viewInterface.context()?.let { context ->
                        val ipSegments = ip.split(".")
                        var currentServer = SLDatabase.getDatabase(context).serverDao().getCurrentServer(true)
                        currentServer?.ipAddress?.split(".")?.let { addrSegments ->
                            if (ipSegments[0] == addrSegments[0]) {
                                Timber.w("Got match for DVR address: $ip")
                                address = ip
                            }
                        }
                    }
                }
            }

            if (address == null) {
                Timber.i("Trying userAddressZones! ${dvrRes.resource?.deviceView?.userAddressZones?.firstOrNull()?.address}")
                address = dvrRes.resource?.deviceView?.userAddressZones?.firstOrNull()?.address
            }
            if (address == null) {
                Timber.i("Trying registrationAddress! ${dvrRes.resource?.deviceView?.registrationAddress}")
                address = dvrRes.resource?.deviceView?.registrationAddress?.split(":")?.first()
            }
            return address
        }
        //----------------------------------------------------------------------//
        private fun getMatchingDVRPort(
            dvrRes: ResourceWrapper
        ): String {
            Timber.i("Trying userAddressZones! ${dvrRes.resource?.deviceView?.userAddressZones?.firstOrNull()?.httpsPort}")
            var port = dvrRes.resource?.deviceView?.userAddressZones?.firstOrNull()?.httpsPort
            if (port == null) {
                Timber.i("Trying registrationAddress! ${dvrRes.resource?.deviceView?.registrationAddress}")
                // Uses the text after the first colon of the registration address, or "443" when
                // there is no colon or no registration address.
                port = dvrRes.resource?.deviceView?.registrationAddress?.split(":")
                    .let { it1 -> if (it1 != null && it1.size > 1) it1[1] else "443" }
            }
            // Cannot be null here, because the fallback branch always produces a string.
            return port!!
        }
    }

}
//----------------------------------------------------------------------//
