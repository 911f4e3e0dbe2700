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
     * This string includes the password in plain text, so anything that logs it also logs the
     * credential.
     */
    override fun toString(): String {
        return "[label: $label, port: $port, ipAddress: $ipAddress, value: $value, username: $username, password: $password, rememberme: $rememberme]"
    }
}
