/*
 * Wraps a resource with a type, thumbnail links and an optional DVR.
 */
package com.pelriza.searchlight.model.resource

import com.pelriza.searchlight.model.video.DVR

class ResourceWrapper(var resource: Resource?,
                      var type: String?,
                      var linkToCameraThumbnails: Array<String>?,
                      var dvr: DVR? = null) {
    /**
     * If name is null, channelView's channelName is used instead. A null resource prints null for
     * both values.
     */
    override fun toString(): String {
        return "Channel id: ${resource?.channelId}, name: ${resource?.name ?: (resource?.channelView?.channelName)}"
    }
}
