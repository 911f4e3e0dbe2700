/*
 * Immutable record of a session, URL, username, name and connection type, printed as
 * dash-separated fields.
 */
package com.pelriza.searchlight.native_modules

data class CESDetails(
    val session : String,
    val url: String,
    val username : String,
    val name : String,
    val connection_type : String
){
    override fun toString(): String {
        return "$session - $url - $username - $name - $connection_type"
    }
}
