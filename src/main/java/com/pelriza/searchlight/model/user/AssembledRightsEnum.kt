/*
 * Lists the right values a MemberView can carry in its assembledRights array.
 */
package com.pelriza.searchlight.model.user

enum class AssembledRightsEnum {
    MANAGE_SYSTEM_TREE,
    MONITOR_SYSTEM_TREE,
    MANAGE_LOGICAL_TREE,
    MONITOR_LOGICAL_TREE,
    PERSONAL_TREE,
    PRIVACY_UNMASK,
    WEBRTC,
    WEBRTC_TURN,
}
