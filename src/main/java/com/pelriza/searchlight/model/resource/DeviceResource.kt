/*
 * Mutable device node whose deviceResources list nests child DeviceResource entries to form a
 * tree, and whose channelResource defaults to an empty ChannelResource.
 */
package com.pelriza.searchlight.model.resource

class DeviceResource(var id: Int=0, var name: String="", var deviceId: String="", var parentDeviceId: String="", var ipAddress: String="", var port: String="", var deviceResources: ArrayList<DeviceResource> = ArrayList(), var channelResource: ChannelResource = ChannelResource()) {

	/**
	 * Prints only the flat fields and leaves out the children and the channel.
	 */
	override fun toString(): String {
		return  "id $id, name $name, deviceId $deviceId, parentDeviceId $parentDeviceId, ipAddress $ipAddress, port $port"
	}
}
