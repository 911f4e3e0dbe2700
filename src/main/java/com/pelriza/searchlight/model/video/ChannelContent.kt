package com.pelriza.searchlight.model.video

/**
 * One entry of a channel's assocIds, e.g. an audio channel id.
 */
class ChannelContent(var content: String?)
