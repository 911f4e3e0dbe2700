package com.pelriza.searchlight.model.webrtc

/**
 * User and password of an ICE server; either may be missing from the configuration.
 */
class Credential(
    var user: String?,
    var pass: String?
)
