/*
 * Pairs a raw cell metadata string with its parsed CellMetaData, a channel id and a device
 * resource id.
 */
package com.pelriza.searchlight.model.resource.cells

class Cell constructor(var cellMetaData: String?, var parsedCellMetaData: CellMetaData?, var channelId: String?,
                       var deviceResourceId: Int?) {

    /**
     * Prints the raw and parsed metadata on separate lines.
     */
    override fun toString(): String {
        return "$cellMetaData, channel: $channelId, dvr: $deviceResourceId\nparsedCMD: $parsedCellMetaData"
    }
}
