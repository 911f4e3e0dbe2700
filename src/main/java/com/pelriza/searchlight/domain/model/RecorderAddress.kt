package com.pelriza.searchlight.domain.model

data class RecorderAddress(val id: RecorderId, val host: String, val port: Int = 443)

val RecorderAddress.address get() = "$host:$port"

val RecorderAddress.baseUrl get() = "https://$address/"
