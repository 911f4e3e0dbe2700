/*
 * Room entity for a saved server connection: address, port, security flag, selection, credentials
 * and connection type.
 */
package com.pelriza.searchlight.model.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Server(
    var name: String? = "",
    @ColumnInfo(name = "ip_address")
    var ipAddress: String? = "",
    var port: Int? = 443,
    var isSecured: Boolean? = true,
    @ColumnInfo(name = "is_selected")
    var isSelected: Boolean = false,
    var credentials: Credentials? = null,
    @ColumnInfo(name = "force_direct")
    var forceDirect: Boolean = false,
    @ColumnInfo(name = "connection_type")
    var connectionType: String = ""
) {
    /**
     * Left at 0, Room assigns a fresh id when the row is inserted.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0

    /**
     * Always builds an https URL whatever isSecured holds; a null address or port prints as
     * "null".
     */
    fun getURL() = "https://$ipAddress:$port"

    /**
     * Matches "Device" ignoring case, so "device" also counts as direct.
     */
    fun isDirect() = connectionType.equals("Device", true)

    override fun toString() = "Server (CES) name $name, type: $connectionType, ipAddress $ipAddress, port $port, isSecured $isSecured";
}
