/*
 * Nullable notification fields with a validity check and a readable dump that includes every
 * alternative CES server.
 */
package com.pelriza.searchlight.model.react

class FirebaseNotification (
                            val alarmId: String?,

                            val alarmSourceId: String?,

                            val cesServerIp: String?,

                            val cesServerPort: String?,

                            val userName: String?,

                            val deviceAddress: String?,

                            val cesServers: Array<CesServer>?,

                            val lastOccurredAt: String?

) {
    /**
     * Requires every field except alarmSourceId and lastOccurredAt, so a notification missing
     * either one still counts as valid.
     */
    val isValid: Boolean
        get() = (alarmId != null && cesServerIp != null && cesServerPort != null && userName != null && deviceAddress !=
                null && cesServers != null)

    /**
     * contentDeepToString calls each CesServer.toString, so one server with Address a and Https
     * 443 gives alts: [[CES: a:443]]; a null array gives alts: [null].
     */
    override fun toString(): String {
        return "alarmId: " + alarmId + ", ces: [" + cesServerIp + ":" + cesServerPort + "] - alts: [" + cesServers
                ?.contentDeepToString() + "];\n" + "userName: " + userName + ", deviceAddress: " + deviceAddress +
                ", last occurrence: " + lastOccurredAt
    }
}
