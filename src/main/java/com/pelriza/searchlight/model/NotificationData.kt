/*
 * Groups one alarm's ids, user, device addresses and CES server list with a separate server IP and
 * port.
 */
package com.pelriza.searchlight.model

class NotificationData (

    var alarmId: String,

    var alarmSourceId: String,

    var userName: String,

    var deviceAddress: Array<String>,

    var cesServers: Array<CesServer>,

    var cesServerIP: String,

    var cesServerPort: Int,

    var lastOccuredAt: String
) {

    /**
     * The cesServers list is left out of this text.
     */
    override fun toString(): String {
        return "$alarmId $alarmSourceId $userName $deviceAddress $cesServerIP $cesServerPort $lastOccuredAt"
    }
}
