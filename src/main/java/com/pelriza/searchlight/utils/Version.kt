/*
 * Parses dotted version strings of two or three integer parts and orders them by major, then
 * minor, then patch, with a missing patch counted as 0.
 */
package com.pelriza.searchlight.utils

/**
 * The private constructor means instances come only from from(), so the lazy parts below always
 * parse.
 */
class Version private constructor(private val versionString: String) : Comparable<Version> {

    private val major by lazy { versionString.split(".")[0].toInt() }
    private val minor by lazy { versionString.split(".")[1].toInt() }
    private val patch by lazy {
        val versions = versionString.split(".")
        if (versions.size == 3) versions[2].toInt() else 0
    }

    companion object {
        private fun doesContainsVersion(string: String): Boolean {
            val cyphers: List<String> = string.split(".")
            return (cyphers.size >= 2) && (cyphers.size < 4) &&
                    (cyphers[0].toIntOrNull() != null) &&
                    (cyphers[1].toIntOrNull() != null) &&
                    ((cyphers.size == 2) || (cyphers[2].toIntOrNull() != null))
        }

        fun from(string: String): Version =
            if (doesContainsVersion(string)) Version(string) else Version("0.0")
    }

    override fun compareTo(other: Version): Int =
        when {
            major < other.major ->
                -1
            major > other.major ->
                1
            minor < other.minor ->
                -1
            minor > other.minor ->
                1
            patch < other.patch ->
                -1
            patch > other.patch ->
                1
            else ->
                0
        }

    override fun equals(other: Any?): Boolean =
        other != null && other is Version && compareTo(other) == 0

    /**
     * Equal versions give equal products, so this matches equals. Example: 2.3.4 hashes to 24, and
     * 1.2 hashes to 0.
     */
    override fun hashCode(): Int = major * minor * patch
}
