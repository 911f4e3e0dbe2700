/*
 * Collects every address and port pair a recorder can be reached at from its device view, with
 * ports parsed by a helper that falls back to 443.
 */
@file:JvmName("RecorderKt")

package com.pelriza.searchlight.model.react

import com.pelriza.searchlight.model.resource.DeviceView

import timber.log.Timber

fun getMatchingDVRAddresses(deviceView: DeviceView?): Set<Pair<String, Int>> {
    // Insertion-ordered set: local zone first, then user zones, then the registration address;
    // identical pairs are kept once.
    val allAddresses = mutableSetOf<Pair<String, Int>>()
    // All local zone addresses share the zone's single https port.
    deviceView?.localAddressZone?.address?.forEach { address ->
        Timber.i("Trying localAddressZone! $address")

        allAddresses.add(address to getPortOrDefault(deviceView.localAddressZone?.httpsPort))
    }
    deviceView?.userAddressZones?.forEach { uaz ->
        Timber.i("Trying userAddressZones! $uaz")
        uaz.address?.let {
            allAddresses.add(it to getPortOrDefault(uaz.httpsPort))
        }
    }
    deviceView?.registrationAddress?.let { registrationAddress ->
        Timber.i("Trying registrationAddress! $registrationAddress")
        // Without a colon the port part is null and defaults to 443.
        val portString = registrationAddress.split(":")
        var matchingDvrAddress = portString.firstOrNull()
        var matchingDvrPort = portString.getOrNull(1)

        val port = getPortOrDefault(matchingDvrPort)
        matchingDvrAddress?.trim()?.let {
            allAddresses.add(it to port)
        }
    }
    Timber.w("Collected all ip addresses: ${allAddresses.toTypedArray().contentToString()}")
    return allAddresses
}



private fun getPortOrDefault(portString: String?): Int{
    return try {
        portString?.toInt()
    } catch (e: Throwable) {
        null
    } ?: 443
}
