/*
 * Checks getMatchingDVRAddresses: entries are trimmed, a missing or non-numeric port becomes 443,
 * and repeated address and port pairs appear once in the result set.
 */
package com.pelriza.searchlight.model.react.device

import org.junit.Assert.assertEquals
import org.junit.Test

class RecorderAddressesTest {

    @Test
    fun addressesTakeTheirPortOr443AndRepeatsCollapse() {
        val addresses = getMatchingDVRAddresses(IPAddresses(arrayListOf(
            "10.0.0.5:8443", " 10.0.0.6 ", "10.0.0.7:http", "10.0.0.5:8443", "10.0.0.6:443")))

        assertEquals(setOf("10.0.0.5" to 8443, "10.0.0.6" to 443, "10.0.0.7" to 443), addresses)
    }
}
