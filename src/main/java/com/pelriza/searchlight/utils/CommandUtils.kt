/*
 * Reads and rewrites the DVR records kept through UserPreferencesHelper, and picks the address and
 * port used to reach a DVR. updateDVRMap appends a DVR to the stored array when its id is new.
 * markDVRAsWebRTCCapable sets the WebRTC and reachable flags for one id in the stored DVR map, the
 * global DVR and the global DVR list, and isDVRWebRTCCapable reads that flag back from the map,
 * gated by the stored global WebRTC setting. Each method re-reads preferences and persists its own
 * changes, so calls share no in-memory state. Addresses fall back from a device IP sharing the
 * current server's first segment, to the first user address zone, to the registration address.
 */
package com.pelriza.searchlight.utils

import android.content.Context
import com.pelriza.searchlight.database.SLDatabase
import com.pelriza.searchlight.model.resource.ResourceWrapper
import com.pelriza.searchlight.model.video.DVR
import com.pelriza.searchlight.userprefs.UserPreferencesHelper
import java.util.Arrays
import timber.log.Timber

class CommandUtils() {
    // Adds the DVR to the persisted DVR map if it isn't there yet
    fun updateDVRMap(dvr: DVR, context: Context?) {
        val dvrs: Array<DVR> = UserPreferencesHelper.retrieveDVRMap(context)
        var dvrExists = false

        for (currentDvr in dvrs) {
            if (currentDvr.id == dvr.id) {
                dvrExists = true
                break
            }
        }

        // Ids are the only match key, so a DVR with an existing id but changed fields is not
        // stored.
        if (!dvrExists) {
            val dvrList: MutableList<DVR> = ArrayList()
            dvrList.addAll(dvrs.toList())
            dvrList += dvr
            UserPreferencesHelper.persistDVRMap(dvrList.toTypedArray(), context)
            Timber.d("Updated DVRs are: ${Arrays.toString(dvrList.toTypedArray())}")
        } else {
            //Solely for logging
            Timber.d("Current DVRs are: ${Arrays.toString(dvrs)}")
        }
    }

    fun markDVRAsWebRTCCapable(dvr: DVR?, context: Context?, value: Boolean = true) {
        Timber.d("Marking (DVR ${dvr?.id}) as WebRTCCapable? $value ")
        // With the stored global WebRTC flag off, matching entries get both flags cleared whatever
        // value is passed.
        var globalState = UserPreferencesHelper.retrieveWebRTCCapable(context)

        // Mutate state of and persist that DVR as WebRTC capable within the DVR Map
        val dvrs = UserPreferencesHelper.retrieveDVRMap(context)
        for (currentDVR in dvrs) {
            if (currentDVR.id == dvr?.id) {
                if (globalState) {
                    currentDVR.isWebRTC = value
                    // Reachable is kept as the opposite of WebRTC: value true gives isWebRTC true
                    // and isReachable false.
                    currentDVR.isReachable = !value
                } else {
                    currentDVR.isReachable = false
                    currentDVR.isWebRTC = false
                }
            }
        }

        // The whole array is persisted even when no id matched.
        UserPreferencesHelper.persistDVRMap(dvrs, context)

        var globalDVR = UserPreferencesHelper.retrieveGlobalDVR(context)
        if (globalDVR.id == dvr?.id) {
            if (globalState) {
                globalDVR.isWebRTC = value
                globalDVR.isReachable = !value
            } else {
                globalDVR.isReachable = false
                globalDVR.isWebRTC = false
            }
        }
        // The global DVR is persisted back whether or not it changed.
        UserPreferencesHelper.persistGlobalDVR(globalDVR, context)

        val globalDVRs = UserPreferencesHelper.retrieveGlobalDVRs(context)
        for (currentGlobalDVR in globalDVRs) {
            // value is written without checking the global flag.
            if (currentGlobalDVR.id == dvr?.id) {
                currentGlobalDVR.isWebRTC = value
            }
        }
        UserPreferencesHelper.persistGlobalDVRs(globalDVRs, context)
    }

    fun isDVRWebRTCCapable(dvr: DVR?, context: Context?): Boolean {
        val dvrMap = UserPreferencesHelper.retrieveDVRMap(context)
        val globalState = UserPreferencesHelper.retrieveWebRTCCapable(context)
        // A null dvr falls back to the stored global DVR, so the check then concerns that one.
        val currentDVR = dvr ?: UserPreferencesHelper.retrieveGlobalDVR(context)
        var dvrWebRTC = false

        for (currentMapInfo in dvrMap) {
            // True needs all three: the same id, the map entry's isWebRTC set, and the global flag
            // on; the global DVR list is not consulted.
            if (currentMapInfo.id == currentDVR.id && currentMapInfo.isWebRTC && globalState) {
                dvrWebRTC = true
                break
            }
        }
        Timber.d("DVR $currentDVR is webRTC capable? $dvrWebRTC\nCES webRTC capable? $globalState")
        return dvrWebRTC
    }

    fun getMatchingDVRAddress(wrapper: ResourceWrapper, context: Context?): String? {
        var matchedDVRAddress: String? = null
        // Every address is checked without breaking out, so when several match, the last one wins.
        wrapper.resource?.deviceView?.ipAddresses?.forEach { ipAddress ->
            if (context != null) {
                val dvrSpitAddress = ipAddress.split(".")
                // The current server is looked up from the database once per IP address.
                val localServer =
                    SLDatabase.getDatabase(context).serverDao().getCurrentServer(true)
                val currentServerInfo =
                    localServer?.ipAddress
                val currentServerSplitAddress = currentServerInfo?.split(".")

                if (currentServerSplitAddress != null) {
                    if (dvrSpitAddress[0] == currentServerSplitAddress[0]) {
                        matchedDVRAddress = ipAddress
                        Timber.w("Got match for DVR address: $matchedDVRAddress")
                    }
                }
            }
        }

        if (matchedDVRAddress == null) {
            Timber.i("Trying userAddressZones! ${wrapper.resource?.deviceView?.userAddressZones?.firstOrNull()?.address}")
            // An empty zone list yields null, so the registration address is tried next.
            matchedDVRAddress = wrapper.resource?.deviceView?.userAddressZones?.firstOrNull()?.address
        }

        if (matchedDVRAddress == null) {
            Timber.i("Trying registrationAddress! ${wrapper.resource?.deviceView?.registrationAddress}")
            matchedDVRAddress =
                wrapper.resource?.deviceView?.registrationAddress?.split(":")?.first()
        }

        return matchedDVRAddress
    }

    /**
     * Unlike the address lookup, IP addresses play no part here, and the result is never null.
     */
    fun getMatchingDVRPort(wrapper: ResourceWrapper): String {
        Timber.i("Trying userAddressZones! ${wrapper.resource?.deviceView?.userAddressZones?.firstOrNull()?.httpsPort}")
        // Same rule as for addresses: an empty zone list yields null.
        var dvrPort = wrapper.resource?.deviceView?.userAddressZones?.firstOrNull()?.httpsPort
        if (dvrPort == null) {
            Timber.i("Trying registrationAddress! ${wrapper.resource?.deviceView?.registrationAddress}")
            val splitAddress = wrapper.resource?.deviceView?.registrationAddress?.split(":")
            dvrPort =
                if (splitAddress != null && splitAddress.size >= 2) {
                    splitAddress[1]
                } else {
                    "443"
                }
        }
        return dvrPort
    }
}
