/*
 * One app-wide subject that passes PTZ control mode changes to present subscribers.
 */
package com.pelriza.searchlight.relays

import com.pelriza.searchlight.enums.PTZControlMode

import io.reactivex.subjects.PublishSubject

object PTZControlModeEventBus {
    val BUS = PublishSubject.create<PTZControlMode>()
}
