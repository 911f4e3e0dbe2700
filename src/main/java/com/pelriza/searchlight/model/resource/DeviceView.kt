/*
 * Mutable holder for one device's description: channel counts, identity, addresses, zones and
 * status. Its only behaviour is a debug string, and every field is a var set through the
 * constructor.
 */
package com.pelriza.searchlight.model.resource

/**
 * This is not a data class, so two instances are equal only if they are the same object, and the
 * arrays also compare by identity. hostnames, outOfService and r5 cannot be null and must always
 * be passed in. Every other field may be null.
 */
class DeviceView(var channelsInUse: Int?,
                 var channelsMax: Int?,
                 var configurationUrl: ConfigurationUrl?,
                 var connectState: String?,
                 var deviceId: String?,
                 var family: String?,
                 var name: String?,
                 var familyName: String?,
                 var hostnames: Array<String>,
                 var ipAddresses: Array<String>?,
                 var lastCommunicationTime: Long?,
                 var localAddressZone: LocalAddressZone?,
                 var macAddresses: Array<String>?,
                 var manufacturer: String?,
                 var manufacturerName: String?,
                 var model: String?,
                 var modelName: String?,
                 var networkNames: Array<String>?,
                 var networkAddresses: Array<String>?,
                 var parentDeviceId: String?,
                 var primaryAddress: String?,
                 var registrationAddress: String?,
                 var registrationStatus: String?,
                 var serial: String?,
                 var softwareVersion: String?,
                 var stationId: String?,
                 var subModel: String?,
                 var timezoneInfo: TimezoneInfo?,
                 var timeZoneInfo: TimezoneInfo?,
                 var userAddressZones: Array<UserAddressZone>?,
                 var patchList: String?,
                 var connectionInitiator: String?,
                 var outOfService: Boolean,
                 var r5: Boolean) {

    // Only timezoneInfo is printed, not timeZoneInfo. With a null deviceId the output reads
    // "Timezone info of device null: ...".
    override fun toString(): String {
        return "Timezone info of device $deviceId: $timezoneInfo"
    }
}
