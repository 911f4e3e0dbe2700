package com.pelriza.searchlight.model.user

class Server(
    var name: String? = "",
    var ipAddress: String? = "",
    var port: Int? = 443,
    var isSecured: Boolean? = true,
    var isSelected: Boolean = false,
    var credentials: Credentials? = null,
    var forceDirect: Boolean = false,
    var connectionType: String = ""
) {
    var id = 0

    /**
     * Always builds an https URL, even when isSecured is false; a null port shows as "null".
     */
    fun getURL() = "https://$ipAddress:$port"

    /**
     * Case-insensitive match, so "device" and "DEVICE" also count as direct.
     */
    fun isDirect() = connectionType.equals("Device", true)

    override fun toString() = "Server (CES) name $name, type: $connectionType, ipAddress $ipAddress, port $port, isSecured $isSecured";
}
