/*
 * Formats a recorder's host and port (default 443) as "host:port" or as an HTTPS base URL ending
 * in a slash.
 */
package com.pelriza.searchlight.domain.model

data class RecorderAddress(val id: RecorderId, val host: String, val port: Int = 443)

fun RecorderAddress.getAddress() = "$host:$port"

fun RecorderAddress.getBaseUrl() = "https://${getAddress()}/"
