/*
 * Pairs an encoder id with a protocol name, and either may be null.
 */
package com.pelriza.searchlight.model.resource

class ChannelDetails(var encoderId : String?, var protocolName : String?)
