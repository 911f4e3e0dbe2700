package com.pelriza.searchlight.model.react

// only to be used for incoming data from react, for persisting servers use search light model{@see #Server}
class ServerDetails(
        val ipAddress: String,
        val label: String,
        val port: String,
        val value: String,
        val username: String,
        val password: String,
        val rememberme: Boolean) {

    /**
     * This string masks the password, so it can be logged without showing the credential.
     */
    override fun toString(): String {
        return "[label: $label, port: $port, ipAddress: $ipAddress, value: $value, username: $username, password: ****, rememberme: $rememberme]"
    }
}
