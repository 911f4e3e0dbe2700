package com.pelriza.searchlight.native_modules

/**
 * Message to communicate to server where to retrieve the transaction, the channels to show and if is full screen playback
 * @param channelsInfo List of ChannelsInfo to be send to server
 * @param fullScreenMode if full screen playback
 *
 */
data class TransactionDetailsMessage(val channelsInfo: List<ChannelsInfo>,
                                val fullScreenMode: Boolean)
