/*
 * Fixed set of the seven kinds a resource link can be.
 */
package com.pelriza.searchlight.model.resource

enum class LinkTypeEnum {
    CHANNEL, ALARM_SOURCE, SWITCH, AUDIO_OUTPUT, VIEW, MAP, GENERIC
}
