/*
 * Mutable channel view in which text holds ChannelDetails entries, while audio, video and data
 * stay untyped as Any.
 */
package com.pelriza.searchlight.model.resource

class ChannelView(var assocIds: Array<String?>?, var audio: Array<Any?>?, var channelId: String?, var channelName: String?, var channelState: String?, var data: Any?, var ptzDomeIdentifier: String?, var text: Array<ChannelDetails?>?, var video: Array<Any?>?, var properties: Array<String?>?)
