/*
 * Describes a recorder reachable at one or more host-port pairs, whose address and port default to
 * the first pair the set yields, or to an empty host and port 443 when the set is empty.
 */
package com.pelriza.searchlight.model.video

import kotlin.Pair

class DVR(
    val id: String = "-1",
    val addresses: Set<Pair<String, Int>> = setOf(),
    val address: String = addresses.firstOrNull()?.first.orEmpty(),
    val port: String = addresses.firstOrNull()?.second?.toString() ?: "443",
    val zoneBias: Int = 480,
    val name: String = "",
    var isWebRTC: Boolean = false,
    var isReachable: Boolean = true,
    var isR5 : Boolean = false,
    ) {

    override fun toString(): String {
        return String.format("id: $id, address: $address, port: $port, zoneBias: $zoneBias, name: $name, isWebRTC? $isWebRTC, isReachable? $isReachable")
    }
}
