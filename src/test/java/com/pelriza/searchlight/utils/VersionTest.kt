/*
 * Checks that Version.from compares versions part by part as numbers and reads text it cannot
 * parse as 0.0.
 */
package com.pelriza.searchlight.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {

    @Test
    fun versionsCompareByPartsAndOddTextCountsAsZero() {
        assertTrue(Version.from("2.12.0") >= Version.from("2.11"))
        assertTrue(Version.from("2.12.0") < Version.from("2.13.1"))
        assertTrue(Version.from("2.13.1") >= Version.from("2.13.1"))
        // 10.0 is greater than 9.99.99, so parts compare as numbers, not as text.
        assertTrue(Version.from("10.0") > Version.from("9.99.99"))
        assertEquals(Version.from("1.2"), Version.from("1.2.0"))
        // Empty text, a four-part version and a non-numeric part all parse as 0.0.
        assertEquals(Version.from("0.0"), Version.from(""))
        assertEquals(Version.from("0.0"), Version.from("2.13.1.4"))
        assertEquals(Version.from("0.0"), Version.from("2.x"))
    }
}
