/*
 * Mutable node for one resource, linking it to its device, its parent, its associations and linked
 * ids, and optional device and channel views. The parent is stored twice, as a nested Resource and
 * as parentResourceId, and each can be set on its own.
 */
package com.pelriza.searchlight.model.resource

import com.pelriza.searchlight.model.resource.cells.Cell

/**
 * cells and viewMetaData are the only fields that cannot be null, so callers must always supply
 * them.
 */
class Resource(var id: Int?,
               var deviceId: String?,
               var deviceResourceId: Int?,
               var name: String?,
               var type: String?,
               var timeCreated: Long?,
               var resourceAssociations: Array<ResourceAssociation>?,
               var parentResource: Resource?,
               var linkType: LinkTypeEnum?,
               var linkedResourceIds: Array<Int>?,
               var idAsString: String?,
               var deviceView: DeviceView?,
               var channelView: ChannelView?,
               var allResourceAssociationIds: Array<Long>?,
               var resourceAssociationIds: Array<Long>?,
               var parentResourceId: Int?,
               var rootDevice: Boolean?,
               var appSpecificId: String?,
               var channelId: String?,
               var text: Boolean?,
               var video: Boolean?,
               var cells: Array<Cell>,
               var viewMetaData: String)
