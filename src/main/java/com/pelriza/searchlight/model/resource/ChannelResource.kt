/*
 * Mutable channel record whose defaults allow an instance with no arguments, and whose toString
 * prints every field except id.
 */
package com.pelriza.searchlight.model.resource

class ChannelResource(var id: Int=0, var name: String="", var channelId: String="", var parentDeviceId: String="", var channelState: String=""){
	override fun toString(): String {
		return "name: $name, channelId: $channelId, parentDeviceId: $parentDeviceId, channelState: $channelState"
	}
}
