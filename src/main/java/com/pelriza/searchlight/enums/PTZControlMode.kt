/*
 * Lists the two PTZ control modes, GESTURES and JOYSTICK.
 */
package com.pelriza.searchlight.enums

enum class PTZControlMode {
    GESTURES,
    JOYSTICK
}
